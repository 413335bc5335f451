/*
 * An activity subclass of BaseActivity that adds no members of its own.
 */
package com.galdalio.clash.fragment.recharge.stripe

import com.galdalio.clash.base.BaseActivity

class CheckoutActivity: BaseActivity() {
}
