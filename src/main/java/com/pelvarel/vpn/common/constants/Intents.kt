package com.pelvarel.vpn.common.constants

/**
 * Broadcast actions and extras of the VPN layer. Every sender calls setPackage(packageName),
 * because the app's receivers are registered as not exported.
 */
object Intents {
    /**
     * Every action is built from this prefix, so changing it renames all of them at once.
     */
    private const val PREFIX = "com.pelvarel.vpn.intent.action."

    const val ACTION_SERVICE_RECREATED = PREFIX + "SERVICE_RECREATED"
    const val ACTION_CLASH_STARTED = PREFIX + "CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = PREFIX + "CLASH_STOPPED"
    const val ACTION_CLASH_REQUEST_STOP = PREFIX + "CLASH_REQUEST_STOP"
    const val ACTION_PROFILE_CHANGED = PREFIX + "PROFILE_CHANGED"
    const val ACTION_PROFILE_LOADED = PREFIX + "PROFILE_LOADED"
    const val ACTION_PROFILE_UPDATE_COMPLETED = PREFIX + "PROFILE_UPDATE_COMPLETED"
    const val ACTION_PROFILE_UPDATE_FAILED = PREFIX + "PROFILE_UPDATE_FAILED"
    const val ACTION_OVERRIDE_CHANGED = PREFIX + "OVERRIDE_CHANGED"

    /** Sent after the node list of the active profile was written to ServiceStore.nodes. */
    const val ACTION_NODE_LIST = PREFIX + "NODE_LIST"

    /** App-internal: the Rule/Global choice changed; extra "mode" is true for Global. */
    const val ACTION_GLOBAL_MODE = PREFIX + "GLO_MODE"

    /**
     * EXTRA_UUID carries the profile uuid as a string; EXTRA_FAIL_REASON carries the failure
     * message, never null.
     */
    const val EXTRA_UUID = "uuid"
    const val EXTRA_STOP_REASON = "stop_reason"
    const val EXTRA_FAIL_REASON = "fail_reason"
    /**
     * Holds the same JSON text that is written to ServiceStore.nodes.
     */
    const val EXTRA_NODE_LIST = "node_list"
}
