/*
 * Handles the completion of an OSS put request. On HTTP 200 it deletes the first path in files. On
 * success or failure it hides the loading dialog on the activity's UI thread and shows the
 * matching toast. activity and files are lateinit, so both must be set before the request
 * completes, and files must hold at least one path for a 200 result.
 */
package com.galdalio.clash.act

import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.galdalio.clash.R
import com.galdalio.clash.util.DataUtils
import com.galdalio.clash.view.RxToast

class UploadTaskCallback : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    lateinit var activity: SettingActivity
    lateinit var files: List<String>
    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
        if (result.statusCode == 200) {
            DataUtils.deleteFile(files[0])
        }
        // The success toast is shown for any completed request; only the file deletion depends on
        // status 200.
        activity.runOnUiThread { showUploadSuccess(activity) }
        Log.d("PutObjectRequest", "$request")
        Log.d("PutObjectResult", "$result")
        Log.d("PutObject", "UploadSuccess")
        Log.d("ETag", result.eTag)
        Log.d("RequestId", result.requestId)
    }

    override fun onFailure(
        request: PutObjectRequest?,
        clientException: ClientException?,
        serviceException: ServiceException?,
    ) {
        activity.runOnUiThread { showUploadError(activity) }
        // 请求异常。
        clientException?.printStackTrace()
        // 服务异常。
        if (serviceException != null) {
            Log.e("ErrorCode", serviceException.errorCode)
            Log.e("RequestId", serviceException.requestId)
            Log.e("HostId", serviceException.hostId)
            Log.e("RawMessage", serviceException.rawMessage)
        }
    }

    companion object {
        private fun showUploadError(activity: SettingActivity) {
            activity.hideLoading()
            val txtMsg = activity.resources.getString(R.string.LogUploadedFiler)
            RxToast.error(txtMsg)
        }

        fun showUploadSuccess(activity: SettingActivity) {
            activity.hideLoading()
            val txtMsg = activity.resources.getString(R.string.LogUploadedSuccessfully)
            RxToast.info(txtMsg)
        }
    }
}
