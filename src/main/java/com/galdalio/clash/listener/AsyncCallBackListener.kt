package com.galdalio.clash.listener

import okhttp3.Response

/** Result of a subscription fetch: the parsed data, an error, or the failed response. */
interface AsyncCallBackListener {
    fun suc(data: Any?)
    fun err(msg: String, e: Exception?)
    /**
     * faild hands over the OkHttp Response itself, so the receiver can read its status and body.
     */
    fun faild(response: Response)
}
