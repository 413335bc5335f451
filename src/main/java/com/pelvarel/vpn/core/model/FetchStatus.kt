package com.pelvarel.vpn.core.model

/**
 * Progress of a profile fetch: the step, its arguments (the profile name, or the reason of a
 * failure), and progress out of max.
 */
data class FetchStatus(
    val action: Action,
    val args: List<String>,
    val progress: Int,
    val max: Int,
) {
    /**
     * A fetch uses max 2: progress is 0 while fetching, 1 while verifying, 2 when completed, and 0
     * when it failed.
     */
    enum class Action {
        FetchConfiguration, Verifying, Completed, Failed
    }
}
