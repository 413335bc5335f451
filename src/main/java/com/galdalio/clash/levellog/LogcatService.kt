package com.galdalio.clash.levellog

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R

/**
 * Behaviour-log collection. While this foreground service runs, the level log is on (MMKV
 * BehaviorLogSwitch) and every AppLog line is written through LogFileWriter to
 * filesDir/applogs/<process>.log, the file SettingActivity uploads. SettingActivity starts it and
 * stops it before the upload; logout stops it too.
 */
class LogcatService : Service() {

    override fun onCreate() {
        super.onCreate()
        // Comes first because on API 26+ a service started with startForegroundService must call
        // startForeground within a few seconds.
        startForeground(R.id.nf_logcat_status, buildNotification())
        LogFileWriter.init(this)
        // Switched on only after LogFileWriter.init, so the start line below is already queued for
        // the file.
        MMKV.defaultMMKV().encode("BehaviorLogSwitch", true)
        AppLog.i("LogcatService", "开始采集行为日志")
    }

    override fun onDestroy() {
        // Logged before the switch goes off, so the stop line still reaches the file.
        AppLog.i("LogcatService", "停止采集行为日志")
        MMKV.defaultMMKV().encode("BehaviorLogSwitch", false)
        super.onDestroy()
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): android.app.Notification {
        // Channels exist only from API 26. Creating an existing channel again changes nothing, so
        // every onCreate may call it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.clash_logcat), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.clash_logcat))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "logcat_channel"
    }
}
