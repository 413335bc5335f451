// Stand-in for Stripe's com.stripe.android.Stripe client and its confirmAlipayPayment extension
// (Stripe Android SDK). Nothing is sent to Stripe. The confirm hands the order to the app's Alipay
// authenticator, as the SDK does, and the intent succeeds only if Alipay answered paid ("9000");
// the Alipay stand-in answers cancelled unless a test's own call sets it otherwise, so by default
// the intent stays RequiresAction and is never Succeeded.
package com.stripe.android

import android.content.Context
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.StripeIntent

class Stripe(context: Context, val publishableKey: String) {
    val context: Context = context.applicationContext
}

fun interface AlipayAuthenticator {
    fun onAuthenticationRequest(data: String): Map<String, String>
}

class PaymentIntentResult(val intent: PaymentIntent)

suspend fun Stripe.confirmAlipayPayment(
    confirmPaymentIntentParams: ConfirmPaymentIntentParams,
    authenticator: AlipayAuthenticator,
    stripeAccountId: String? = null
): PaymentIntentResult {
    require(publishableKey.isNotBlank()) { "Invalid Publishable Key" }
    val clientSecret = confirmPaymentIntentParams.clientSecret
    require(clientSecret.contains("_secret_")) { "Invalid client secret: $clientSecret" }
    val intentId = clientSecret.substringBefore("_secret_")
    /**
     * Here the order is built from the intent id, whereas the SDK takes it from the intent's
     * Alipay next action fetched from Stripe.
     */
    val result = authenticator.onAuthenticationRequest(
        "partner=stripe&out_trade_no=$intentId&payment_intent=$intentId"
    )
    val status = if (result["resultStatus"] == "9000") {
        StripeIntent.Status.Succeeded
    } else {
        StripeIntent.Status.RequiresAction
    }
    return PaymentIntentResult(PaymentIntent(intentId, clientSecret, status))
}
