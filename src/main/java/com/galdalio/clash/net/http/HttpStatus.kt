package com.galdalio.clash.net.http

/**
 * State of one request as BaseViewMode posts it: Loading, then Success with the parsed response or
 * Failure with a message.
 */
sealed class HttpStatus(val reqType: HttpReqType) {
    class Loading(reqType: HttpReqType) : HttpStatus(reqType)

    /**
     * rsp is typed Any, so an observer has to check or cast it according to reqType.
     */
    class Success(reqType: HttpReqType, val rsp: Any) : HttpStatus(reqType)

    class Failure(reqType: HttpReqType, val msg: String) : HttpStatus(reqType)
}
