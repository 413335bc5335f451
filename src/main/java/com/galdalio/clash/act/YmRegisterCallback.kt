/*
 * Takes the register host answer for LoginActivity: a new address goes to register_host, and any
 * address is set as registerUrl and opened with ACTION_VIEW. If the lookup fails, previousHost is
 * opened instead when it is not empty.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.tencent.mmkv.MMKV
import com.galdalio.clash.listener.AsyncBodyCallback

class YmRegisterCallback: AsyncBodyCallback {
    /**
     * Assign both before the request can call back.
     */
    lateinit var previousHost: String
    lateinit var activity: LoginActivity

    override suspend fun suc(content: String) {
        if (content != previousHost) {
            MMKV.defaultMMKV()
                .encode("register_host", content)
        }
        activity.registerUrl = content
        val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(content))
        activity.startActivity(intent)
    }

    override fun err() {
        if (!TextUtils.isEmpty(previousHost)) {
            val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(previousHost))
            activity.startActivity(intent)
        }
    }
}
