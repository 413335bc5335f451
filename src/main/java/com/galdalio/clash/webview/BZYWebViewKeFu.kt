/*
 * Sends the user to a customer-support page in an outside viewer for the remembered account, then
 * closes the screen. onCreate gets WebViewAtyVM and observes it, then initViews. initViews wires
 * the back button, sets up the WebView (which calls loadKefuUrl), and starts a five-second timer.
 * loadKefuUrl opens kefuUrl right away when it is set. Otherwise it asks the view model for a
 * host, and YmKefuCallback opens it. The WebView runs the page's updateStatus() when certain chat
 * resources load and again when the timer ends.
 */
package com.galdalio.clash.webview

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.vm.WebViewAtyVM
import java.net.URLEncoder

class BZYWebViewKeFu : BaseActivity() {

  lateinit var webView: WebView
  lateinit var webViewAtyVM: WebViewAtyVM
  /**
   * Empty until YmKefuCallback.suc stores a fetched value, and loadKefuUrl treats empty as "fetch
   * first".
   */
  var kefuUrl = ""

  private fun initViews() {
    findViewById<View>(R.id.iv_back).setOnClickListener { onBackClick(it) }
    webView = findViewById(R.id.webView)
    configureWebView()
    countDown()
  }

  private fun onBackClick(view: View) {
    finish()
  }

  private fun configureWebView() {
    Log.d("setWebView 1")
    WebView.setWebContentsDebuggingEnabled(true)
    Log.d("setWebView 2")
    webView.settings.run {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = false
    }
    Log.d("setWebView 4")
    webView.webViewClient = object : WebViewClient() {
      override fun onLoadResource(view: WebView, url: String) {
        // A resource URL matching either prefix makes the page run updateStatus() again.
        if (url.contains("https://image.crisp.chat/avatar/website") || url.contains("https://client.crisp.chat/static/javascripts/locales")) {
          webView.evaluateJavascript("updateStatus()", null)
        }
      }
    }
    Log.d("setWebView 5")
    loadKefuUrl()
  }

  private fun countDown() {
    // Lasts 5000 ms with 1000 ms ticks, but only onFinish acts.
    object : CountDownTimer(5000, 1000) {
      override fun onTick(millisUntilFinished: Long) {}
      override fun onFinish() {
        Log.d("onFinish")
        webView.evaluateJavascript("updateStatus()", null)
      }
    }.start()
  }

  // Opens the support page in the browser; the host is fetched first when not known yet
  fun loadKefuUrl() {
    // The account is URL-encoded so it can be a query value, and a missing username encodes to an
    // empty string.
    val account = URLEncoder.encode(MMKV.defaultMMKV().decodeString("remember_username", ""), "UTF-8")
    Log.d("enNmae==>$account")
    if (TextUtils.isEmpty(kefuUrl)) {
      val previousHost = MMKV.defaultMMKV().decodeString("kefu_host", "")
      webViewAtyVM.getYmKefuHost(YmKefuCallback(previousHost, this, account))
    } else {
      // The account is joined with '&', so kefuUrl must already contain a query string.
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$kefuUrl&app_account=$account")))
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.bzy_kefu_webview_layout)
    // This must come before initViews, because configureWebView calls loadKefuUrl, which reads the
    // lateinit webViewAtyVM.
    webViewAtyVM = ViewModelProvider(this).get(WebViewAtyVM::class.java)
    observe(this, webViewAtyVM)
    initViews()
  }

}
