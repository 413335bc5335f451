/*
 * Takes a URI's file name as the last slash-separated segment of its scheme-specific part.
 */
package com.galdalio.clash.util

import android.net.Uri

val Uri.fileName: String?
    get() {
        return this.schemeSpecificPart.split("/").lastOrNull()
    }
