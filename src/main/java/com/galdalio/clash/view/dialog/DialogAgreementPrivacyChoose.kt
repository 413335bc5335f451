/*
 * Shows a full-width agreement dialog that the user cannot cancel. Its text has two clickable
 * ranges, and each one opens AgreementAndPrivacyActivity with an "agreement" extra that names the
 * document to show. Every constructor ends in initView, which inflates the layout, binds the
 * views, styles the text through initUserAgreementView and wires the agree and cancel buttons to
 * onTryListener. Because onTryListener is lateinit, setOnTryButtonListener must be called before
 * either button is tapped, or the tap throws UninitializedPropertyAccessException.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.act.AgreementAndPrivacyActivity
import com.galdalio.clash.act.MyClickableSpan

open class DialogAgreementPrivacyChoose :RxDialog {
    lateinit var but_agree: TextView
    lateinit var but_cancel: TextView
    lateinit var titleView: TextView
    lateinit var dialog_agreement_info: TextView
    /**
     * Set only through setOnTryButtonListener; the button handlers read it when tapped, not at
     * construction.
     */
    lateinit var onTryListener: OnTryButtonListener
    lateinit var onDomainListItemListener: OnListItemListener
    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId){
        initView()
    }

    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?)
            : super(context!!, cancelable, cancelListener) {
        initView()
    }

    constructor(context: Context?) : super(context!!) {
        initView()
    }

    constructor(context: Activity?): super(context!!) {
        initView()
    }

    /**
     * Unlike the other constructors, this one passes context on without the non-null assertion.
     */
    constructor(context: Context?, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initView()
    }
    /**
     * The offsets index into the R.string.AgreeAgreement2 text, so that string must be at least 22
     * characters long or setSpan throws IndexOutOfBoundsException; the ranges 9..15 and 16..22 do
     * not overlap.
     */
    fun initUserAgreementView(context:Context , tv: TextView) {
        val privacy_start = 9
        val privacy_end = 15

        val user_agreement_start = 16
        val user_agreement_end = 22


        // 设置文本内容
        val builder = SpannableStringBuilder(context.resources.getString(R.string.AgreeAgreement2))

        // EXCLUSIVE_INCLUSIVE means that text inserted right after the range would join the link.
        builder.setSpan(object : MyClickableSpan() {
            override fun onClick(view: View) {
                // 处理 "隐私协议" 的点击
                val highlightSpan = BackgroundColorSpan(Color.parseColor("#4072FE"))
                builder.setSpan(highlightSpan, privacy_start, privacy_end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                tv.text = builder
                val intent = Intent(context, AgreementAndPrivacyActivity::class.java)
                // The activity tells the two documents apart only by this extra value.
                intent.putExtra("agreement","privacy_agreement")
                context.startActivity(intent)
            }
        }, privacy_start, privacy_end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

        builder.setSpan(object : MyClickableSpan() {
            override fun onClick(view: View) {
                // 处理 "用户协议" 的点击
                val highlightSpan = BackgroundColorSpan(Color.parseColor("#4072FE"))
                builder.setSpan(highlightSpan, user_agreement_start, user_agreement_end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                tv.text = builder
                val intent = Intent(context, AgreementAndPrivacyActivity::class.java)
                intent.putExtra("agreement","user_agreement")
                context.startActivity(intent)
            }
        }, user_agreement_start, user_agreement_end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

        // 设置 TextView 的文本内容
        tv.text = builder

        // 设置可点击样式
        tv.movementMethod = LinkMovementMethod.getInstance()

    }
    fun initView(){
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_agreement_privacy_choose,null)

        titleView = view.findViewById(R.id.tv_title)
        but_agree = view.findViewById(R.id.but_agree)
        but_cancel = view.findViewById(R.id.but_cancel)
        dialog_agreement_info = view.findViewById(R.id.dialog_agreement_info)
        // Runs before setContentView and works on the inflated view directly.
        initUserAgreementView(context,dialog_agreement_info)

        but_agree.setOnClickListener {
            onTryListener.agree()
        }
        but_cancel.setOnClickListener { onTryListener.cancel() }

        setContentView(view)
        // Back presses and outside taps do not close the dialog, so the user has to pick one of
        // the two buttons.
        setCancelable(false)
        // Called after setContentView so that the window spans the screen width while its height
        // wraps the content.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    fun setOnListItemListener(listener: OnListItemListener){
        this.onDomainListItemListener = listener
    }

    fun setOnTryButtonListener( listener: OnTryButtonListener){
        this.onTryListener = listener
    }

    interface OnTryButtonListener{
        fun agree()
        fun cancel()
    }

    interface OnListItemListener{
        fun listItemClick()
    }
}
