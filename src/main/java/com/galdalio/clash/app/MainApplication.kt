package com.galdalio.clash.app

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import baidu.action.OaidHelper
import com.jakewharton.processphoenix.ProcessPhoenix
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.stripe.android.PaymentConfiguration
import com.tencent.mmkv.MMKV
import com.galdalio.clash.act.AppCrashedActivity
import com.galdalio.clash.entity.UserData
import com.galdalio.clash.levellog.LogFileWriter
import com.galdalio.clash.remote.Remote
import com.galdalio.clash.view.dialog.DialogSureRestartChoose

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first so companion helpers that read app (initUtil, NetService's download folder)
        // can use it.
        app = this
        // Every MMKV.defaultMMKV() call needs this to have run first.
        MMKV.initialize(this)
        LogFileWriter.init(this)
        // Cleared first so Logger ends up with exactly one AndroidLogAdapter.
        Logger.clearLogAdapters()
        Logger.addLogAdapter(AndroidLogAdapter())
        PaymentConfiguration.init(this, STRIPE_PUBLISHABLE_KEY)
        // Only the main process follows the VPN broadcasts, not ProcessPhoenix's restart process.
        if (isMainProcess()) {
            Remote.launch(this)
        }
        installCrashHandler()
    }

    private fun isMainProcess(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pid = Process.myPid()
        val name = am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        // A null name (no process list, or this pid not in it) counts as the main process, so
        // Remote still launches.
        return name == null || name == packageName
    }

    /**
     * An uncaught exception opens AppCrashedActivity in a new task and ends this process.
     */
    private fun installCrashHandler() {
        // Replaces the default handler; the throwable is not passed on to the previous one.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("MainApplication", "uncaught exception in ${thread.name}", throwable)
            val intent = Intent(this, AppCrashedActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            Process.killProcess(Process.myPid())
        }
    }

    /**
     * Restart prompt: "restart" reports enterButton and restarts the process, "cancel" reports
     * cancelButton and closes the prompt.
     */
    interface OnRestartButtonListener {
        fun enterButton()
        fun cancelButton()
    }

    companion object {
        /** Publishable key handed to Stripe's PaymentConfiguration. */
        private const val STRIPE_PUBLISHABLE_KEY = "pk_galdalio_clash"

        @JvmField
        var app: MainApplication? = null

        /** Advertising id; empty until one is known. */
        @JvmField
        var OAID: String = ""

        /** AES key and IV of the backend requests, derived after consent from the signature. */
        @JvmField
        var KEY2: String = ""

        @JvmField
        var IV2: String = ""

        @JvmField
        var userInfo: UserData? = null

        @JvmStatic
        fun setUserInfo(data: UserData) {
            userInfo = data
        }

        /**
         * The start of what may only run after the user agreed to the privacy terms: the device's
         * advertising id is fetched.
         */
        @JvmStatic
        fun initUtil() {
            // Does nothing if called before onCreate has set app.
            val context = app ?: return
            OaidHelper { oaid ->
                if (!oaid.isNullOrEmpty()) {
                    OAID = oaid
                }
            }.fetchOaid(context)
        }

        @JvmStatic
        fun restartApp(activity: Activity, listener: OnRestartButtonListener) {
            val dialog = DialogSureRestartChoose(activity)
            dialog.setOnTryButtonListener(object : DialogSureRestartChoose.OnTryButtonListener {
                override fun tryButton() {
                    listener.enterButton()
                    dialog.dismiss()
                    // The listener and dismiss run first because triggerRebirth ends this process.
                    ProcessPhoenix.triggerRebirth(activity)
                }

                override fun cancel() {
                    listener.cancelButton()
                    dialog.dismiss()
                }
            })
            dialog.show()
        }
    }
}
