// Stand-in for Stripe's com.stripe.android.model.ConfirmPaymentIntentParams (Stripe Android SDK):
// the parameters of an Alipay confirm, as createAlipay builds them.
package com.stripe.android.model

class ConfirmPaymentIntentParams private constructor(
    val clientSecret: String,
    val paymentMethodType: String
) {
    companion object {
        @JvmStatic
        fun createAlipay(clientSecret: String): ConfirmPaymentIntentParams {
            return ConfirmPaymentIntentParams(clientSecret, "alipay")
        }
    }
}
