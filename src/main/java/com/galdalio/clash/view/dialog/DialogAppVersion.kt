package com.galdalio.clash.view.dialog

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.galdalio.clash.R

/**
 * Update prompt; isForce hides cancel so the user cannot skip the update.
 */
class DialogAppVersion :RxDialog{
    constructor(context : Activity?, noticeContent : String, downloadUrl : String, isForce : Boolean, listener : OnClickListener?) : super(context!!){

        initView(noticeContent,downloadUrl,isForce,listener)
    }

    fun initView(noticeContent : String,downloadUrl : String,
                         isForce : Boolean, listener : OnClickListener?) {
        // Back and outside taps are ignored, so a forced update cannot be skipped that way either.
        setCancelable(false)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_app_version_layout,null)

        val tvNoticeContent: TextView = view.findViewById(R.id.tv_notice_content)
        val tvNoticeUrl: TextView = view.findViewById(R.id.tv_notice_url)
        val tvCancel: View = view.findViewById(R.id.tv_cancel)
        val downLayout: LinearLayout = view.findViewById(R.id.down_pb_ll)
        val downProgress: ProgressBar = view.findViewById(R.id.pb_down)
        val tvDown : TextView =view.findViewById(R.id.tv_down)

        tvNoticeContent.text = noticeContent
        if(isForce){
            tvCancel.visibility = View.GONE
        }
        tvNoticeContent.movementMethod = LinkMovementMethod.getInstance()
        // Confirm does not dismiss; it shows an indeterminate progress bar and passes the text and
        // bar to the listener so it can report download progress.
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            downLayout.visibility = View.VISIBLE
            downProgress.isIndeterminate = true
            listener?.ok(tvDown, downProgress)
        }
        // Cancel notifies the listener first and then closes the dialog.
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
