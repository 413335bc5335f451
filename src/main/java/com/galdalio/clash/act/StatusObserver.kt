/*
 * Adapts a lambda to LiveData's Observer, passing each HttpStatus straight through.
 */
package com.galdalio.clash.act

import androidx.lifecycle.Observer
import com.galdalio.clash.net.http.HttpStatus

class StatusObserver(private val function: (HttpStatus) -> Unit) : Observer<HttpStatus> {
    override fun onChanged(value: HttpStatus) {
        function.invoke(value)
    }
}
