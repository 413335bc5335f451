// Stand-in for kaidl's com.github.kr328.kaidl.suspendTransaction (the kaidl runtime, whose
// published form has another signature and needs its code generator). Runs the suspending body of
// a binder transaction to its end and lets it write its answer into the reply parcel.
package com.github.kr328.kaidl

import android.os.Parcel
import kotlinx.coroutines.runBlocking

fun Parcel.suspendTransaction(reply: Parcel, block: suspend (Parcel) -> Unit) {
    runBlocking {
        block(reply)
    }
}
