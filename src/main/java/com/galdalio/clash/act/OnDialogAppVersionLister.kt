package com.galdalio.clash.act

/**
 * Steps of an update that DialogAppVersion downloads itself: the download starts (onUpdate), its
 * progress in percent, the saved file, or a failure; onCancel when an optional update is declined.
 */
interface OnDialogAppVersionLister {
    fun onUpdate(url: String)
    fun onDownProgress(pos: Int)
    fun onFinish(path: String)
    fun onDownError()
    /**
     * Does nothing by default, so only implementers that offer a decline path need to override it.
     */
    fun onCancel() {}
}
