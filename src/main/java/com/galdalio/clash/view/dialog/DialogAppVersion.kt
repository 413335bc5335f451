/*
 * Shows an update notice with an update button and, unless the update is forced, a cancel button,
 * and reports taps through OnClickListener. The update tap reveals an indeterminate progress area
 * and passes the progress bar and its label to ok, so the listener drives the visible progress.
 * The second constructor supplies DownloadClickListener, which runs the download through
 * NetService. It mirrors each download callback on the UI thread into both the views and the
 * OnDialogAppVersionLister. The dialog is never cancelable, so only the cancel button dismisses
 * it.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.act.OnDialogAppVersionLister
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.util.ThreadUtils

class DialogAppVersion :RxDialog{
    /**
     * With a null listener, the update tap still reveals the progress area and cancel still
     * dismisses the dialog.
     */
    constructor(context : Activity?, noticeContent : String, downloadUrl : String, isForce : Boolean, listener : OnClickListener?) : super(context!!){

        initView(noticeContent,downloadUrl,isForce,listener)
    }

    /**
     * The dialog downloads the update itself and reports each step to lister on the main thread.
     */
    constructor(context : Activity?, noticeContent : String, downloadUrl : String, isForce : Boolean, lister : OnDialogAppVersionLister) : super(context!!){
        initView(noticeContent, downloadUrl, isForce, DownloadClickListener(downloadUrl, lister))
    }

    /**
     * "Update" starts one download through NetService; cancel reports onCancel.
     */
    private class DownloadClickListener(
        private val url: String,
        private val lister: OnDialogAppVersionLister
    ) : OnClickListener {
        /**
         * Blocks a second download while one is running. Only error clears it, so after a failure
         * the user can tap again to retry, while after finish further taps do nothing.
         */
        private var downloading = false

        override fun ok(tv_down: TextView, pb_down: ProgressBar) {
            if (downloading) return
            downloading = true
            lister.onUpdate(url)
            // Every callback body is posted with runOnUiThread because it touches views and the
            // lister.
            NetService.getInstances().downloadFile(url, object : DownLoadListener {
                override fun loading(progress: Int) {
                    ThreadUtils.runOnUiThread {
                        pb_down.isIndeterminate = false
                        pb_down.progress = progress
                        // For progress 42, the label becomes the download string followed by
                        // "42%".
                        tv_down.text = tv_down.resources.getString(R.string.download) + progress + "%"
                        lister.onDownProgress(progress)
                    }
                }

                override fun finish(filePath: String) {
                    ThreadUtils.runOnUiThread {
                        pb_down.isIndeterminate = false
                        // Forces the bar to 100 and reports 100 before onFinish, so the lister
                        // sees a complete bar even when the last loading value was lower.
                        pb_down.progress = 100
                        tv_down.text = tv_down.resources.getString(R.string.downFinish)
                        lister.onDownProgress(100)
                        lister.onFinish(filePath)
                    }
                }

                override fun error(msg: String) {
                    ThreadUtils.runOnUiThread {
                        // Cleared on the UI thread, the same thread on which ok reads it from the
                        // click handler.
                        downloading = false
                        tv_down.text = tv_down.resources.getString(R.string.downError)
                        lister.onDownError()
                    }
                }
            })
        }

        /**
         * Only notifies the lister; dismissal happens in the cancel click handler after this
         * returns.
         */
        override fun cancel() {
            lister.onCancel()
        }
    }

    fun initView(noticeContent : String,downloadUrl : String,
                         isForce : Boolean, listener : OnClickListener?) {
        setCancelable(false)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_app_version_layout,null)

        val tvNoticeContent: TextView = view.findViewById(R.id.tv_notice_content)
        val tvNoticeUrl: TextView = view.findViewById(R.id.tv_notice_url)
        val tvCancel: View = view.findViewById(R.id.tv_cancel)
        val downLayout: LinearLayout = view.findViewById(R.id.down_pb_ll)
        val downProgress: ProgressBar = view.findViewById(R.id.pb_down)
        val tvDown : TextView =view.findViewById(R.id.tv_down)

        tvNoticeContent.text = noticeContent
        // Together with setCancelable(false), a forced update leaves the user no button that
        // closes the dialog.
        if(isForce){
            tvCancel.visibility = View.GONE
        }
        tvNoticeContent.movementMethod = LinkMovementMethod.getInstance()
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            downLayout.visibility = View.VISIBLE
            // Stays indeterminate until the listener sets a value; the dialog stays open during
            // the download.
            downProgress.isIndeterminate = true
            listener?.ok(tvDown, downProgress)
        }
        tvCancel.setOnClickListener {
            listener?.cancel()
            dismiss()
        }
        setContentView(view)
        setFullScreenWidth()
    }

    interface OnClickListener{
        fun ok(tv_down : TextView, pb_down : ProgressBar)

        fun cancel()
    }
}
