/*
 * Receives the result of an OSS PutObject upload, which the SDK reports through onFailure or
 * onSuccess. Both handlers move to the UI thread with runOnUiThread to hide the fragment's loading
 * indicator and show a toast, and both log details of the request or error. On a 200 response the
 * first path in files is deleted locally.
 */
package com.galdalio.clash.fragment.setting

import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.galdalio.clash.R
import com.galdalio.clash.util.DataUtils
import com.galdalio.clash.view.RxToast

/**
 * Only files[0] is read, and only on a 200 result, so the list must be non-empty by then.
 */
class OssUploadCallback(
    private val files: List<String>,
    private val fragment: SettingFragment
) : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

    override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
        // requireActivity throws IllegalStateException if the fragment is no longer attached when
        // the callback arrives.
        fragment.requireActivity().runOnUiThread { showUploadFailure(fragment) }
        clientException?.printStackTrace()
        if (serviceException != null) {
            Log.e("ErrorCode", serviceException.errorCode)
            Log.e("RequestId", serviceException.requestId)
            Log.e("HostId", serviceException.hostId)
            Log.e("RawMessage", serviceException.rawMessage)
        }
    }

    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
        // Any other status still shows the success toast below but leaves the local file in place.
        if (result.statusCode == 200) {
            // Upload succeeded, delete the uploaded file
            DataUtils.deleteFile(files[0])
        }
        fragment.requireActivity().runOnUiThread { showUploadSuccess(fragment) }

        Log.d("PutObjectRequest", request.toString())
        Log.d("PutObjectResult", result.toString())
        Log.d("PutObject", "UploadSuccess")
        Log.d("ETag", result.eTag)
        Log.d("RequestId", result.requestId)
    }

    private fun showUploadFailure(fragment: SettingFragment) {
        fragment.hideLoading()
        RxToast.error(fragment.resources.getString(R.string.LogUploadedFiler))
    }

    private fun showUploadSuccess(fragment: SettingFragment) {
        fragment.hideLoading()
        RxToast.info(fragment.resources.getString(R.string.LogUploadedSuccessfully))
    }
}
