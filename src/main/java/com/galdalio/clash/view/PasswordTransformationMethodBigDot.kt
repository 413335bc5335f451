/*
 * Shows a password field as a sequence of the DOT character with the same length as the real text,
 * so cursor positions and selections still map one to one onto it.
 */
package com.galdalio.clash.view

import android.text.method.PasswordTransformationMethod
import android.view.View

/**
 * Masks every character of a password field with a large dot.
 */
class PasswordTransformationMethodBigDot : PasswordTransformationMethod() {

    override fun getTransformation(source: CharSequence, view: View): CharSequence {
        return BigDotCharSequence(source)
    }

    private class BigDotCharSequence(private val source: CharSequence) : CharSequence {
        override val length: Int
            get() = source.length

        override fun get(index: Int): Char = DOT

        /**
         * Slices stay masked too, so any part of the text that is drawn shows dots only.
         */
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
            return BigDotCharSequence(source.subSequence(startIndex, endIndex))
        }

        override fun toString(): String = DOT.toString().repeat(length)
    }

    companion object {
        private const val DOT = '\u25CF'
    }
}
