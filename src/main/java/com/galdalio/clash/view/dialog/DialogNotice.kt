/*
 * Shows a notice dialog whose text and download address are filled once, during init. The confirm
 * view only calls the optional listener, and the dialog does not dismiss itself in this code.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R

/**
 * 公告对话框
 */
class DialogNotice(context: Activity?, noticeContent: String, downloadUrl: String) : RxDialog(context!!) {

    var listener: OnReadClickListener? = null

    interface OnReadClickListener {
        fun onReadClick()
    }

    init {
        // noticeContent and downloadUrl each fill their own view.
        initView(noticeContent, downloadUrl)
    }

    fun initView(noticeContent: String, downloadUrl: String) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_notice_layout, null)
        
        val mNoticeContent = view.findViewById<TextView>(R.id.tv_notice_content)
        val mNoticeUrl = view.findViewById<TextView>(R.id.tv_notice_url)

        mNoticeContent.text = noticeContent
        mNoticeUrl.text = downloadUrl
        // 设置链接可点击
        mNoticeContent.movementMethod = LinkMovementMethod.getInstance()

        val confirmTextView = view.findViewById<TextView>(R.id.tv_sure)
        confirmTextView.setOnClickListener { onReadButtonClick(it) }

        setContentView(view)
    }

    private fun onReadButtonClick(view: View) {
        // With no listener set, the tap does nothing.
        listener?.onReadClick()
    }

    fun setOnReadClickListener(listener: OnReadClickListener) {
        this.listener = listener
    }
}
