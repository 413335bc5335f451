/*
 * Shows the page from the "url" intent extra in an in-app WebView, with a progress bar driven by
 * page start, finish and Chrome progress. After an SSL error or a failed main-frame load,
 * reloadWithRouter switches once to the recharge page on another stored host, and isReloaded
 * guards this. shouldOverrideUrlLoading hands payment and shopping app schemes to other apps. It
 * adds a Referer header for one payment host and blocks non-http schemes. The back button walks
 * WebView history before closing.
 */
package com.galdalio.clash.webview

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.util.StatusBarUtils
import com.galdalio.clash.view.RxToast
import java.util.HashSet

class BZYWebViewNormal : AppCompatActivity() {

  lateinit var webView: WebView
  lateinit var progressBar: ProgressBar
  /**
   * Set from the "url" extra in initViews, and a missing extra throws at the !!.
   */
  lateinit var url: String

  /**
   * Held in a field so wb returns the same instance that setupWebView installs.
   */
  private val webViewClient = object : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
      Log.d("onPageFinished")
      progressBar.visibility = View.GONE
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
      super.onPageStarted(view, url, favicon)
      Log.d("onPageStarted")
      progressBar.visibility = View.VISIBLE// 开始显示进度条
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
      Log.e("===:ssl error:${error.url}")
      // Cancelling stops loading the page, and the one allowed fallback follows.
      handler.cancel()
      if (!isReloaded) {
        reloadWithRouter()
      }

    }

    override fun onReceivedError(
      view: WebView?,
      request: WebResourceRequest?,
      error: WebResourceError?
    ) {
      super.onReceivedError(view, request, error)
      Log.d("onReceivedError")
      // Only a failed page moves to the backup host; a failed image or script of the page does not.
      if (request?.isForMainFrame == true && !isReloaded) {
        reloadWithRouter()
      }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
      // A null url throws here.
      url!!
      // Custom-scheme links go out as ACTION_VIEW intents. If no app handles one, startActivity
      // throws and the toast shows instead. Returning true keeps the WebView from loading it.
      if (url.startsWith("weixin://")) { //自定义的
        try {
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
          startActivity(intent)
        } catch (e: Exception) {
          //未安装微信
          RxToast.showToast("该手机没有安装微信")
        }
        return true
      } else if (url.startsWith("alipays://") || url.startsWith("alipay")) {
        try {
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
          startActivity(intent)
        } catch (e: Exception) {
          RxToast.showToast(getString(R.string.AlipayNotInstalled))
        }
        return true
      } else if (url.startsWith("openapp.jdmobile://")) {
        try {
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
          startActivity(intent)
        } catch (e: Exception) {
        }
        return true
      } else if (url.startsWith("http") || url.startsWith("https")) {
        // The URL is loaded here with the extra header. Returning true stops the WebView from also
        // loading it without the header.
        if (url.contains("wx.tenpay.com")) {
          val extraHeaders: MutableMap<String, String> = HashMap(1)
          extraHeaders["Referer"] = "http://www.baidu.com"  //这里是设置请求头
          view!!.loadUrl(url, extraHeaders);
          return true
        } else {
          // False lets the WebView load the URL itself.
          return false
        }

      } else {
        // Every other scheme is swallowed: it is neither loaded nor opened.
        return true
      }
    }
  }

  /**
   * Set at the start of reloadWithRouter and never cleared, so each activity instance gets at most
   * one fallback.
   */
  var isReloaded = false
  private fun initViews() {
    url = intent.getStringExtra("url")!!
    webView = findViewById(R.id.webView)
    progressBar = findViewById(R.id.wv_pb)
    findViewById<View>(R.id.iv_webview_back).setOnClickListener { onBackClick(it) }
    setupWebView()

  }

  private fun onBackClick(view: View) {
    Log.d("canGoBack==>${webView.canGoBack()}")
    if (webView.canGoBack()) {
      webView.goBack()
    } else {
      finish()
    }
  }

  private fun setupWebView() {
    // Remote debugging is on only in debuggable builds.
    WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    webView.settings.run {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = false
      // Pages never load http subresources into an https page.
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }
    webView.webViewClient = webViewClient
    webView.webChromeClient = object : WebChromeClient() {
      override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        progressBar.progress = newProgress
      }
    }
    Log.d("webView 加载url:$url")
    webView.loadUrl(url)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestedOrientation =
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT  //强制为竖屏 不能切换成横屏
    StatusBarUtils.with(this).init()
    setContentView(R.layout.web_normal_layout)
    initViews()
  }

  val wb: WebViewClient
    get() {
      return webViewClient
    }

  fun reloadWithRouter() {
    isReloaded = true
    val mmkv = MMKV.defaultMMKV()
    val nowHost = NetService.getCurrentUrl()
    // Backup hosts come from the "router_host" set, and the default is an empty set.
    val routersPre = mmkv.decodeStringSet("router_host", HashSet())
    if (routersPre != null && routersPre.isNotEmpty()) {
      //有备用线路
      var newUrl = ""
      // The last host in iteration order that differs from the current one wins. For example, with
      // {A, B} and current host A, B is chosen. A HashSet gives no set order, so with several
      // candidates the pick is not fixed.
      routersPre.forEach {
        if (it != nowHost) {
          newUrl = it
          Log.d("go new url r==>$it")
        }
      }
      // If every stored host equals the current one, newUrl stays blank and nothing reloads.
      if (newUrl.isNotBlank()) {
        Log.d("go reload")
        // The recharge page loads whatever the original url was.
        webView.loadUrl(rechargeUrl(newUrl))
      }

    }
  }

  companion object {
    /** The recharge page on host for the signed-in account. */
    fun rechargeUrl(host: String): String {
      val mmkv = MMKV.defaultMMKV()
      val username = mmkv.decodeString("remember_username", "")
      val userId = mmkv.decodeString("user_id", "")
      val token = mmkv.decodeString("ph_token", "")
      val recharge = "$host/78zccgy0nsgknh9n4/recharge"
      // Each stored value is passed through Uri.encode so it is safe in the query, and d is always
      // 2.
      return "$recharge?a=${Uri.encode(username)}&b=${Uri.encode(userId)}&c=${Uri.encode(token)}&d=2"
    }
  }
}
