package com.galdalio.clash.act

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.R

/**
 * Client of the start screen's captcha page: the page's progress bar (pb_web) shows while the
 * page loads; a failed load of the page itself is logged and hides it.
 */
class SplashWebViewClient : WebViewClient() {

    private fun progressBar(view: WebView): ProgressBar? {
        // Null when the WebView's context is not itself an Activity or the layout has no pb_web;
        // the bar updates are then skipped.
        return (view.context as? Activity)?.findViewById(R.id.pb_web)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        progressBar(view)?.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        progressBar(view)?.visibility = View.INVISIBLE
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Errors of sub-resources such as images or scripts are ignored, so one failed asset does
        // not hide the bar of a page that is still loading.
        if (request.isForMainFrame) {
            Log.e("captcha page error: ${error.errorCode} ${error.description}")
            progressBar(view)?.visibility = View.INVISIBLE
        }
    }
}
