package com.galdalio.clash.act

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan

/**
 * A link inside a text: blue, not underlined; the user of the span decides what a click does.
 */
abstract class MyClickableSpan : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        // This fixed colour replaces the default link colour for every span of this type.
        ds.color = Color.parseColor("#4072FE")
        ds.isUnderlineText = false
    }
}
