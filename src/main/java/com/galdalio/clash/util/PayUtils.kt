/*
 * Null-tolerant helpers for payment and account screens: whether the Alipay app is installed, and
 * input checks where a null string counts as neither an e-mail address nor a phone number.
 */
package com.galdalio.clash.util

import android.content.Context

object PayUtils {

    private const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"

    @JvmStatic
    fun isAlipayInstalled(context: Context): Boolean {
        return Utils.isAppInstalled(context, ALIPAY_PACKAGE)
    }

    @JvmStatic
    fun isEmail(str: String?): Boolean {
        return str != null && Utils.isEmail(str)
    }

    @JvmStatic
    fun isPhoneNumber(str: String?): Boolean {
        return str != null && Utils.isPhoneNumber(str)
    }
}
