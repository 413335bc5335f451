/*
 * Shows a dialog of payment options and reports the user's choice as a fixed string code through
 * OnPayTypeCheckedListener.onPayTypeChecked. Each constructor runs initView, which binds the
 * option views and the extra image and link views to handlers that each pass one code. The dialog
 * never dismisses itself here. The title starts hidden because title is still empty when initView
 * runs, and setTitle shows or hides it later. The listener is lateinit and must be set before any
 * option is tapped.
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

open class DialogPayTypeChoose : RxDialog {

    lateinit var titleView: TextView
        private set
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
    private lateinit var onPayTypeCheckedListener: OnPayTypeCheckedListener

    /**
     * Only setTitle and initView read this value.
     */
    private var title: String = ""

    /**
     * This needs initView to have run, which every constructor does. A blank string such as "  "
     * hides the title view instead of showing spaces.
     */
    fun setTitle(titleStr: String) {
        title = titleStr
        if (titleStr.isBlank()) {
            titleView.visibility = View.GONE
        } else {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        }
    }

    /**
     * Every Context? constructor except the alpha/gravity one fails with NullPointerException on a
     * null context.
     */
    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId) {
        initView()
    }

    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context!!, cancelable, cancelListener) {
        initView()
    }

    constructor(context: Context?) : super(context!!) {
        initView()
    }

    constructor(context: Activity?) : super(context!!) {
        initView()
    }

    constructor(context: Context?, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initView()
    }

    private fun initView() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_pay_type_choose, null)
        titleView = view.findViewById(R.id.tv_title)
        rg_pay_type = view.findViewById(R.id.rg_pay_type)
        rb_alipay = view.findViewById(R.id.rb_alipay)
        rb_typay = view.findViewById(R.id.rb_typay)
        rb_alipay_app = view.findViewById(R.id.rb_alipay_app)
        rb_wxpay = view.findViewById(R.id.rb_wxpay)
        
        if (title.isBlank()) {
            titleView.visibility = View.GONE
        }

        setContentView(view)

        // 设置点击监听器
        rb_alipay_app.setOnClickListener { onAlipayAppClick(it) }
        rb_alipay.setOnClickListener { onAlipayClick(it) }
        rb_wxpay.setOnClickListener { onWxpayClick(it) }
        rb_typay.setOnClickListener { onTypayClick(it) }

        // 添加 bilai 支付方式的点击监听器
        view.findViewById<ImageView>(R.id.iv_bilai_zfb).setOnClickListener { onBilaiZfbClick(it) }
        view.findViewById<ImageView>(R.id.iv_bilai_wx).setOnClickListener { onBilaiWxClick(it) }
        view.findViewById<ImageView>(R.id.iv_bilai_jd).setOnClickListener { onBilaiJdClick(it) }
        view.findViewById<LinearLayout>(R.id.ll_bilai_url).setOnClickListener { onBilaiUrlClick(it) }
    }

    private fun onAlipayAppClick(view: View) {
        onPayTypeCheckedListener.onPayTypeChecked("6")
    }

    private fun onAlipayClick(view: View) {
        onPayTypeCheckedListener.onPayTypeChecked("1")
    }

    private fun onWxpayClick(view: View) {
        onPayTypeCheckedListener.onPayTypeChecked("2")
    }

    private fun onTypayClick(view: View) {
        onPayTypeCheckedListener.onPayTypeChecked("7")
    }

    private fun onBilaiZfbClick(view: View) {
        onPayTypeCheckedListener.onPayTypeChecked("8")
    }

    private fun onBilaiWxClick(view: View) {
        onPayTypeCheckedListener.onPayTypeChecked("9")
    }

    private fun onBilaiJdClick(view: View) {
        onPayTypeCheckedListener.onPayTypeChecked("8")
    }

    private fun onBilaiUrlClick(view: View) {
        onPayTypeCheckedListener.onPayTypeChecked("11")
    }

    /**
     * This throws UninitializedPropertyAccessException if called before
     * setOnPayTypeCheckedListener.
     */
    fun getOnPayTypeCheckedListener(): OnPayTypeCheckedListener {
        return onPayTypeCheckedListener
    }

    fun setOnPayTypeCheckedListener(onPayTypeCheckedListener: OnPayTypeCheckedListener) {
        this.onPayTypeCheckedListener = onPayTypeCheckedListener
    }

    interface OnPayTypeCheckedListener {
        fun onPayTypeChecked(payType: String)
    }
}
