/*
 * Stand-in for the VPN service host (a VpnService that opens the TUN device and runs the
 * engine's tun2socks on it; no TUN device exists here). It loads the active profile into the
 * engine, records the access-control mode and packages, and broadcasts ACTION_CLASH_STARTED;
 * without a fetched active profile, or on ACTION_CLASH_REQUEST_STOP, it stops the tunnel,
 * broadcasts ACTION_CLASH_STOPPED (with the reason, if any) and stops itself.
 */
package com.pelvarel.vpn.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.common.util.sendBroadcastSelf
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.service.store.ServiceStore

class TunService : VpnService() {
    private var running = false

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intents.ACTION_CLASH_REQUEST_STOP && running) {
                stop(null)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(Intents.ACTION_CLASH_REQUEST_STOP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stopReceiver, filter)
        }
        startForeground(NOTIFICATION_ID, notification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (running) return START_STICKY

        val config = ProfileManager.activeConfigFile(this)
        if (config == null) {
            stop("no active profile")
            return START_NOT_STICKY
        }
        try {
            Clash.load(config)
        } catch (e: Exception) {
            Log.w("TunService: profile not loaded", e)
            stop(e.message ?: e.toString())
            return START_NOT_STICKY
        }
        val store = ServiceStore(this)
        Clash.startTunnel(store.accessControlMode.name, store.accessControlPackages)
        running = true
        sendBroadcastSelf(Intent(Intents.ACTION_CLASH_STARTED))
        Log.i("TunService: started")
        return START_STICKY
    }

    override fun onDestroy() {
        if (running) {
            stopTunnel(null)
        }
        unregisterReceiver(stopReceiver)
        super.onDestroy()
    }

    private fun stop(reason: String?) {
        stopTunnel(reason)
        stopForeground(true)
        stopSelf()
    }

    private fun stopTunnel(reason: String?) {
        running = false
        Clash.stopTunnel()
        sendBroadcastSelf(Intent(Intents.ACTION_CLASH_STOPPED).putExtra(Intents.EXTRA_STOP_REASON, reason))
        Log.i("TunService: stopped" + (reason?.let { ": $it" } ?: ""))
    }

    private fun notification(): Notification {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }.setSmallIcon(applicationInfo.icon)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "vpn_service"
        private const val NOTIFICATION_ID = 1
    }
}
