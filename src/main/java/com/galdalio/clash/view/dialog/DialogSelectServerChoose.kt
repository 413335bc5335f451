/*
 * Shows a dialog built from dialog_select_server_choose, whose clickable rows and images each
 * report a fixed string code to onPayTypeCheckedListener. Every constructor delegates to RxDialog
 * and then runs initViews, which inflates the layout, binds the views, sets it as content and
 * wires the click handlers. The title view starts hidden, and setTitle later shows it with text or
 * hides it again for blank input. The listener must be assigned before any click, or the lateinit
 * read throws.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galdalio.clash.R

open class DialogSelectServerChoose : RxDialog {
    lateinit var rg_pay_type: LinearLayout
        private set
    lateinit var rb_alipay: View
        private set
    lateinit var rb_typay: View
        private set
    lateinit var rb_alipay_app: View
        private set
    lateinit var rb_wxpay: View
        private set
    /**
     * Read only inside the click handlers, and none of the constructors assign it.
     */
    lateinit var onPayTypeCheckedListener: OnPayTypeCheckedListener
    lateinit var titleView: TextView
        private set

    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId) {
        initViews()
    }

    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context!!,
        cancelable,
        cancelListener
    ) {
        initViews()
    }

    constructor(context: Context?) : super(context!!) {
        initViews()
    }

    constructor(context: Activity?) : super(context!!) {
        initViews()
    }

    constructor(context: Context?, alpha: Float, gravity: Int) : super(
        context,
        alpha,
        gravity
    ) {
        initViews()
    }


    private fun initViews() {
        // 填充layout
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_select_server_choose, null)

        titleView = view.findViewById(R.id.tv_title)
        rg_pay_type = view.findViewById(R.id.rg_pay_type)
        rb_alipay = view.findViewById(R.id.rb_alipay)
        rb_typay = view.findViewById(R.id.rb_typay)
        rb_alipay_app = view.findViewById(R.id.rb_alipay_app)
        rb_wxpay = view.findViewById(R.id.rb_wxpay)
        // Property initializers run before a secondary constructor body, so title is still empty
        // here and the title view always starts GONE.
        if (title.isBlank()) {
            titleView.visibility = View.GONE
        }
        setContentView(view)
        rb_alipay_app.setOnClickListener(View.OnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("6")
        })
        rb_alipay.setOnClickListener(View.OnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("1")
        })

        rb_wxpay.setOnClickListener(View.OnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("2")
        })

        rb_typay.setOnClickListener(View.OnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("7")
        })

        // The three image views and the link row are looked up inline and not kept as fields, so
        // they can't be reached after construction.
        view.findViewById<ImageView>(R.id.iv_bilai_zfb).setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("8")
        }
        view.findViewById<ImageView>(R.id.iv_bilai_wx).setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("9")
        }
        view.findViewById<ImageView>(R.id.iv_bilai_jd).setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("8")
        }
        view.findViewById<LinearLayout>(R.id.ll_bilai_url).setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("11")
        }
    }

    interface OnPayTypeCheckedListener {
        fun onPayTypeChecked(payType: String)
    }

    /**
     * Holds the last title passed to setTitle, and it is the text shown whenever the title view is
     * visible.
     */
    private var title = ""
    fun setTitle(titleStr: String) {
        title = titleStr
        // isBlank treats whitespace-only text as empty, so such a title hides the view instead of
        // showing spaces.
        if (titleStr.isBlank()) {
            titleView.visibility = View.GONE
        } else {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        }
    }
}
