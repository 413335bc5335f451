/*
 * Keeps a coroutine open for the crash screen. It reads package info and dumps the crash log on
 * the IO dispatcher, logs the version name and code, then drains the events channel until the
 * coroutine is cancelled.
 */
package com.galdalio.clash.act

import android.content.pm.PackageInfo
import android.os.Bundle
import com.pelvarel.vpn.common.compat.versionCodeCompat
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.util.SystemLogcat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppCrashedActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launch {
            val packageInfo: PackageInfo = withContext(Dispatchers.IO) {
                packageManager.getPackageInfo(packageName, 0)
            }
            // Runs only after the package lookup finishes, since the two withContext calls are
            // sequential.
            val crashInfo = withContext(Dispatchers.IO) {
                SystemLogcat.dumpCrash()
            }
            val versionName = packageInfo.versionName
            Log.i("App version: versionName = $versionName versionCode = ${packageInfo.versionCodeCompat}")
            // 持续接收事件直到协程结束，事件本身不做处理
            while (isActive) {
                events.receive()
            }
        }
    }
}
