/*
 * Callback that matches each HttpStatus against Loading, Success and Failure and forwards it to
 * the matching BaseFragment hook. A null status or any other status type is ignored.
 */
package com.galdalio.clash.fragment

import com.galdalio.clash.net.http.HttpStatus

class StatusDispatcher(private val fragment: BaseFragment) : (HttpStatus?) -> Unit {
    override fun invoke(status: HttpStatus?) {
        dispatchStatus(status)
    }

    private fun dispatchStatus(status: HttpStatus?) {
        if (status is HttpStatus.Loading) {
            fragment.httpLoading(status)
        } else if (status is HttpStatus.Success) {
            fragment.httpSuccess(status)
        } else if (status is HttpStatus.Failure) {
            fragment.httpFailure(status)
        }
    }
}
