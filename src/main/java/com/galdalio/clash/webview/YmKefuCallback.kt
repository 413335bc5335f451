/*
 * The callback that loadKefuUrl passes to getYmKefuHost. On success it stores a changed host under
 * "kefu_host" and sets kefuUrl. It then opens the host plus the account in an outside viewer and
 * finishes the activity. On error it falls back to the previously stored host, or does nothing
 * when that is empty.
 */
package com.galdalio.clash.webview

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.tencent.mmkv.MMKV
import com.galdalio.clash.listener.AsyncBodyCallback

class YmKefuCallback(
  private val previousHost: String?,
  private val activity: BZYWebViewKeFu,
  private val account: String
) : AsyncBodyCallback {
  override fun err() {
    if (!TextUtils.isEmpty(previousHost)) {
      activity.startActivity(
        Intent(
          Intent.ACTION_VIEW,
          Uri.parse("$previousHost&app_account=$account")
        )
      )
      activity.finish()
    }
  }

  override suspend fun suc(str: String) {
    // Only writes when the host changed, and the next fetch reads this stored value as its
    // fallback.
    if (str != previousHost) {
      MMKV.defaultMMKV().encode("kefu_host", str)
    }
    activity.kefuUrl = str
    activity.startActivity(
      Intent(
        Intent.ACTION_VIEW,
        (Uri.parse("$str&app_account=$account"))
      )
    )
    activity.finish()
  }
}
