/*
 * Lets the user choose between binding a phone number or an email. Tapping either row calls the
 * listener with true for phone or false for email, and the dialog itself stays open.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.galdalio.clash.R

class DialogBandChoose : RxDialog {
    /**
     * Must be set through setOnBandClickListener before a row is tapped, or the tap throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener :OnBandClickListener

    constructor(context: Activity?) : super(context!!) {
        initView()
    }

    private fun initView() {
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_band_choose, null)
        view.findViewById<LinearLayout>(R.id.ll_band_phone).setOnClickListener {
            listener?.onBandClick(true)
        }
        view.findViewById<LinearLayout>(R.id.ll_band_email).setOnClickListener {
            listener?.onBandClick(false)
        }
        setContentView(view)
    }

    fun setOnBandClickListener(listener: OnBandClickListener) {
        this.listener =listener
    }

    interface OnBandClickListener {
        fun onBandClick(isPhone : Boolean)
    }
}
