package com.galdalio.clash.listener

/** Progress of NetService.downloadFile: percent, the saved file's path, or an error text. */
interface DownLoadListener {
    /**
     * Called on downloadFile's worker thread; progress runs from 0 to 100.
     */
    fun loading(progress: Int)
    fun finish(filePath: String)
    fun error(msg: String)
}
