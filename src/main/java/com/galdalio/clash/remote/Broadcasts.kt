/*
 * Keeps one BroadcastReceiver for the app that turns the VPN layer's intents into calls on the
 * registered observers. register attaches the receiver to a context, does nothing when called
 * again with the same context, and resets clashRunning. Each onReceive picks the callback by the
 * intent action. For the service and start/stop actions it updates clashRunning before calling the
 * observers, so they already read the new value. Observers may be added and removed at any time,
 * because each dispatch walks over a copy of the list.
 */
package com.galdalio.clash.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import java.util.UUID

/**
 * Receives the VPN layer's broadcasts once for the whole app, keeps clashRunning (true after
 * ACTION_CLASH_STARTED, false after ACTION_CLASH_STOPPED) and hands each event to the observers.
 */
class Broadcasts {
    /**
     * Callbacks run wherever onReceive runs, which is the main thread for a receiver registered
     * without a Handler, as register does here.
     */
    interface Observer {
        fun onServiceRecreated()
        fun onStarted()
        fun onStopped(cause: String?)
        fun onProfileChanged()
        fun onProfileUpdateCompleted(uuid: UUID?)
        fun onProfileUpdateFailed(uuid: UUID?, reason: String?)
        fun onProfileLoaded()
    }

    /**
     * The private setter leaves the receiver and register as the only writers, so observers can
     * read the flag but never change it.
     */
    var clashRunning: Boolean = false
        private set

    /**
     * Dispatch iterates over toList() copies, so an observer may remove itself inside its callback
     * without breaking the loop.
     */
    private val observers = mutableListOf<Observer>()
    /**
     * Compared by identity in register, so a repeated call with the same application context does
     * not add the receiver a second time.
     */
    private var registeredWith: Context? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Parsed for every action but passed on only by the two profile-update actions; it is
            // null when the extra is absent, and text that is not a UUID makes fromString throw.
            val uuid = intent?.getStringExtra(Intents.EXTRA_UUID)?.let { UUID.fromString(it) }
            when (intent?.action) {
                // A recreated service starts without a tunnel, so the flag stays false until a new
                // ACTION_CLASH_STARTED arrives.
                Intents.ACTION_SERVICE_RECREATED -> {
                    clashRunning = false
                    observers.toList().forEach { it.onServiceRecreated() }
                }
                Intents.ACTION_CLASH_STARTED -> {
                    clashRunning = true
                    observers.toList().forEach { it.onStarted() }
                }
                Intents.ACTION_CLASH_STOPPED -> {
                    clashRunning = false
                    // The stop reason may be null, and observers receive it unchanged.
                    val cause = intent.getStringExtra(Intents.EXTRA_STOP_REASON)
                    observers.toList().forEach { it.onStopped(cause) }
                }
                Intents.ACTION_PROFILE_CHANGED ->
                    observers.toList().forEach { it.onProfileChanged() }
                Intents.ACTION_PROFILE_LOADED ->
                    observers.toList().forEach { it.onProfileLoaded() }
                Intents.ACTION_PROFILE_UPDATE_COMPLETED ->
                    observers.toList().forEach { it.onProfileUpdateCompleted(uuid) }
                Intents.ACTION_PROFILE_UPDATE_FAILED -> {
                    // Like the stop cause, the failure reason is null when the sender left the
                    // extra out.
                    val reason = intent.getStringExtra(Intents.EXTRA_FAIL_REASON)
                    observers.toList().forEach { it.onProfileUpdateFailed(uuid, reason) }
                }
            }
        }
    }

    fun addObserver(observer: Observer) {
        observers.add(observer)
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    /** Listens on the given application context; a new application starts with no tunnel. */
    fun register(context: Context) {
        // Returning here keeps clashRunning as it is, because the reset below only runs on a real
        // registration.
        if (registeredWith === context) return
        val filter = IntentFilter().apply {
            addAction(Intents.ACTION_SERVICE_RECREATED)
            addAction(Intents.ACTION_CLASH_STARTED)
            addAction(Intents.ACTION_CLASH_STOPPED)
            addAction(Intents.ACTION_PROFILE_CHANGED)
            addAction(Intents.ACTION_PROFILE_LOADED)
            addAction(Intents.ACTION_PROFILE_UPDATE_COMPLETED)
            addAction(Intents.ACTION_PROFILE_UPDATE_FAILED)
        }
        // The export flag was added in API 33; RECEIVER_NOT_EXPORTED accepts these actions only
        // from this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        registeredWith = context
        // No earlier broadcast is replayed to a new receiver, so the flag starts false until a
        // start event is seen.
        clashRunning = false
        Log.d("Broadcasts registered")
    }
}
