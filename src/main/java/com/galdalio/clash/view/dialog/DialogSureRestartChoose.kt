/*
 * Shows a full-width confirmation dialog with try and cancel buttons that only forward to
 * OnTryButtonListener. Each constructor runs initView, which inflates the layout, wires both
 * buttons and makes the dialog non-cancelable. As a result, neither the back key nor an outside
 * tap closes it, and the listener has to handle dismissal. setOnTryButtonListener must be called
 * before either button is tapped, because onTryListener is lateinit.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R

/**
 * 确认重启选择对话框
 */
open class DialogSureRestartChoose : RxDialog {

    lateinit var titleView: TextView
        private set
    lateinit var but_try: TextView
        private set
    lateinit var but_cancel: TextView
        private set
    lateinit var domainRecyclerView: RecyclerView
        private set
    lateinit var onTryListener: OnTryButtonListener

    /**
     * A null context throws NullPointerException at !! before the dialog is built.
     */
    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId) {
        initView()
    }

    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) 
        : super(context!!, cancelable, cancelListener) {
        initView()
    }

    constructor(context: Context?) : super(context!!) {
        initView()
    }

    constructor(context: Activity?) : super(context!!) {
        initView()
    }

    /**
     * Unlike the other constructors, this one passes a possibly null context to the superclass
     * without !!.
     */
    constructor(context: Context?, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initView()
    }

    private fun initView() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_app_restart_choose, null)
        
        titleView = view.findViewById(R.id.tv_title)
        but_try = view.findViewById(R.id.but_try)
        but_cancel = view.findViewById(R.id.but_cancel)

        but_try.setOnClickListener { onTryClick(it) }
        but_cancel.setOnClickListener { onCancelClick(it) }

        setContentView(view)
        
        // 设置对话框不可关闭
        setCancelable(false)
        
        // 设置对话框宽度为全屏
        window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    private fun onTryClick(view: View) {
        onTryListener.tryButton()
    }

    private fun onCancelClick(view: View) {
        onTryListener.cancel()
    }

    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        onTryListener = listener
    }

    interface OnTryButtonListener {
        fun tryButton()
        fun cancel()
    }
}
