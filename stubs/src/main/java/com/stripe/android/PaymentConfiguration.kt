// Stand-in for Stripe's com.stripe.android.PaymentConfiguration (Stripe Android SDK): keeps the
// publishable key given to init in the app's SharedPreferences, as the SDK does, and hands it back.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(
    val publishableKey: String,
    val stripeAccountId: String?
) {
    companion object {
        private const val PREFS = "PaymentConfiguration"
        private const val KEY_PUBLISHABLE = "key_publishable_key"
        private const val KEY_ACCOUNT = "key_account_id"

        @JvmStatic
        @JvmOverloads
        fun init(context: Context, publishableKey: String, stripeAccountId: String? = null) {
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PUBLISHABLE, publishableKey)
                .putString(KEY_ACCOUNT, stripeAccountId)
                .apply()
        }

        /**
         * getInstance reads SharedPreferences on every call and keeps no in-memory instance,
         * unlike the Stripe SDK, which caches the configuration that init sets.
         */
        @JvmStatic
        fun getInstance(context: Context): PaymentConfiguration {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val key = prefs.getString(KEY_PUBLISHABLE, null)
                ?: throw IllegalStateException(
                    "PaymentConfiguration was not initialized. Call PaymentConfiguration.init()."
                )
            return PaymentConfiguration(key, prefs.getString(KEY_ACCOUNT, null))
        }
    }
}
