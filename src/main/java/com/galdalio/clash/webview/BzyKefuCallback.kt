package com.galdalio.clash.webview

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.tencent.mmkv.MMKV
import com.galdalio.clash.listener.AsyncBodyCallback

class BzyKefuCallback : AsyncBodyCallback {
  lateinit var activity: BZYWebViewKeFu
  var hostRef: String? = null
  var accountRef: String? = null
  override fun err() {
    if (!TextUtils.isEmpty(hostRef)) {
      activity.startActivity(
        Intent(
          Intent.ACTION_VIEW,
          Uri.parse("$hostRef&app_account=$accountRef")
        )
      )
      activity.finish()
    }
  }

  override suspend fun suc(str: String) {
    if (str != hostRef) {
      MMKV.defaultMMKV().encode("kefu_host", str)
    }
    activity.kefuUrl = str
    activity.startActivity(
      Intent(
        Intent.ACTION_VIEW,
        (Uri.parse("$str&app_account=$accountRef"))
      )
    )
    activity.finish()
  }
}
