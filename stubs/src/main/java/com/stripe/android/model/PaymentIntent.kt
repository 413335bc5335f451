// Stand-in for Stripe's com.stripe.android.model.PaymentIntent (Stripe Android SDK): the confirmed
// intent as the stand-in confirm reports it.
package com.stripe.android.model

class PaymentIntent(
    val id: String?,
    val clientSecret: String?,
    override val status: StripeIntent.Status?
) : StripeIntent
