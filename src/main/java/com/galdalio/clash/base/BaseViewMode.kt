/*
 * Runs caller-supplied suspend blocks in viewModelScope and reports their progress on statusData
 * as HttpStatus values tagged with the request type: Loading, then Success with the result or
 * Failure with a message. The variants differ in how they treat the result. They can post a plain
 * or nullable value, wait before the block runs, decrypt an AES string and parse it with Gson into
 * the given BaseRsp subclass, or only log it. Errors that escape a launch reach its
 * CoroutineExceptionHandler, which posts Failure. In doAsync the handler also calls logException,
 * which, when the MMKV "logSwitch" is "on", uploads the stack trace and device fields as JSON
 * through doAsyncStrResult.
 */
package com.galdalio.clash.base

import android.os.Build
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvarel.vpn.common.log.Log
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.HttpStatusDownLoad
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.BaseRsp
import com.galdalio.clash.util.AESUtil
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter

open class BaseViewMode : ViewModel() {
    /**
     * 借助 LiveData 存放状态与数据
     */
    val statusData = MutableLiveData<HttpStatus>()
    val downStatusData = MutableLiveData<HttpStatusDownLoad>()

    /**
     * 加载网络数据
     */
    fun doAsync(reqType: HttpReqType, doInAsync: suspend () -> Any) {
        // The async block is a child of this launch, so its failure also fails the launch. The
        // handler then runs and posts Failure, even though the catch below has already logged the
        // same exception.
        viewModelScope.launch(CoroutineExceptionHandler { context, err ->
            Log.e("BaseViewMode_doAsync:" + err.localizedMessage, err)
            logException(err)
            // A blank message gives the fixed network-error text. Otherwise err.toString() keeps
            // the class name, so IOException("timeout") becomes "java.io.IOException: timeout".
            statusData.value = if (err.message.isNullOrBlank()) {
                HttpStatus.Failure(reqType, "网络异常")
            } else {
                HttpStatus.Failure(reqType,err.toString())
            }
        }) {
            try {
                val reqResult = async {
                    // viewModelScope runs on the main dispatcher, which is why LiveData.value can
                    // be set directly here and in every other method. Loading is posted only once
                    // the child starts, just before doInAsync.
                    statusData.value = HttpStatus.Loading(reqType)
                    doInAsync()
                }.await()
                try {
                    Log.i("请求结果：${reqResult.toString()}")
                    statusData.value = HttpStatus.Success(reqType, reqResult)
                } catch (e: Exception) {
                    Log.e("网络请求异常", e)
                }
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
            }
        }
    }


    // 加载网络数据
    fun doAsyncNullable(reqType: HttpReqType, doInAsync: suspend () -> Any?) {
        // Same flow as doAsync, except that the handler does not call logException, so failures
        // here are never uploaded.
        viewModelScope.launch(CoroutineExceptionHandler { context, err ->
            Log.e("BaseViewMode_doAsync:" + err, err)
            statusData.value = if (err.message.isNullOrBlank())
                HttpStatus.Failure(reqType, "网络异常") else
                HttpStatus.Failure(reqType, err.toString())
        }) {
            try {
                // Success is posted once the block has finished, with its value; a null value is
                // posted as Unit.
                val reqResult = async {
                    statusData.value = HttpStatus.Loading(reqType)
                    doInAsync()
                }.await()
                Log.i("请求结果：$reqResult")
                statusData.value = HttpStatus.Success(reqType, reqResult ?: Unit)
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
            }
        }
    }


    /**
     * 加载网络数据并且延时?ms
     */
    fun doAsyncDelay(reqType: HttpReqType, delayTime: Long, doInAsync: suspend () -> BaseRsp) {
        viewModelScope.launch(CoroutineExceptionHandler { _, err ->
            Log.e("BaseViewMode_doAsyncDelay:" + err, err)
            // Uses err.message rather than err.toString(), so Failure carries only the message
            // text and not the exception class name.
            statusData.value = if (err.message.isNullOrBlank())
                HttpStatus.Failure(reqType, "网络异常") else
                HttpStatus.Failure(reqType, err.message.toString())
        }) {
            try {
                statusData.value = HttpStatus.Loading(reqType)
                // Loading stays posted for at least delayTime milliseconds before doInAsync
                // starts. A zero or negative delay does not wait at all.
                delay(delayTime)
                val reqResult = async { doInAsync() }.await()
                Log.i("请求结果：$reqResult")
                statusData.value = HttpStatus.Success(reqType, reqResult)
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
            }
        }
    }

    /**
     * 回调参数，根据class类型来解析
     */
    fun doAsyncEncodeStr(
        reqType: HttpReqType,
        classOfT: Class<out BaseRsp>,
        doInAsync: suspend () -> String
    ) {
        viewModelScope.launch(CoroutineExceptionHandler { _, err ->
            Log.e("BaseViewMode_doAsyncEncodeStr:" + err, err)
            statusData.value = if (err.message.isNullOrBlank())
                HttpStatus.Failure(reqType, "网络异常") else HttpStatus.Failure(
                reqType,
                err.message.toString()
            )
        }) {
            try {
                statusData.value = HttpStatus.Loading(reqType)
                val reqResultStr = async { doInAsync() }.await()
                Log.i("doAsyncEncodeStr 加密请求结果：$reqResultStr")
                // An empty body ends the call with a Failure.
                if (TextUtils.isEmpty(reqResultStr)) {
                    statusData.value = HttpStatus.Failure(reqType, "网络异常")
                    return@launch
                }
                // If decrypt returns null, the !! below throws. The catch rethrows that, and the
                // handler turns it into Failure.
                var decrypt = AESUtil.decrypt(reqResultStr)
                Log.d("doAsyncEncodeStr 请求结果：$decrypt")
                // An empty data string is turned into null, so a data field typed as an object in
                // classOfT parses as null instead of failing in Gson. For example,
                // {"code":0,"data":""} becomes {"code":0,"data":null}. The match needs the leading
                // comma, so a "data" key that comes first is left unchanged.
                if (decrypt!!.contains(",\"data\":\"\"")) {
                    decrypt = decrypt!!.replace(",\"data\":\"\"", ",\"data\":null");
                }
                Log.d("doAsyncEncodeStr Replace请求结果：$decrypt")
                val fromJson = Gson().fromJson(decrypt, classOfT)
                statusData.value = HttpStatus.Success(reqType, fromJson!!)
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
                // Rethrowing hands the error to the handler, which posts Failure. Without it, a
                // decrypt or parse error would leave the status stuck at Loading.
                throw e
            }
        }
    }

    /**
     * 回调参数，根据class类型来解析
     */
     suspend fun doAsyncEncodeStrBg(
        classOfT: Class<out BaseRsp>,
        doInAsync: suspend () -> String
    ): BaseRsp? {
        // This async runs in viewModelScope rather than in the caller's coroutine, and any
        // Exception inside it becomes a null result. The caller therefore gets either the parsed
        // object or null, and never a Failure status.
        val deferred = viewModelScope.async(CoroutineExceptionHandler { _, err ->
            Log.e("BaseViewMode_doAsyncEncodeStrBg:" + err, err)
        }) {
            try {
                val reqResultStr = async { doInAsync() }.await()
                Log.i("加密请求结果：$reqResultStr")
                val decrypt = AESUtil.decrypt(reqResultStr)
                Log.d("请求结果：$decrypt")
                val fromJson = Gson().fromJson(decrypt, classOfT)
                fromJson
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
                null
            }
        }
        return deferred.await()
    }



    /**
     * 不需要返回值的加载
     */
    fun doAsyncNoNeedReturn(reqType: HttpReqType, doInAsync: suspend () -> Unit) {
        // No handler and no status updates: exceptions from the block are only logged by the
        // catch, and observers see nothing.
        viewModelScope.launch {
            try {
                async { doInAsync() }.await()
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
            }
        }
    }

    /**
     * 不需要返回参数，只记录请求结果
     */
    fun doAsyncStrResult(reqType: HttpReqType, doInAsync: suspend () -> String) {
        // The result string is only logged and never posted, so observers of statusData are not
        // notified either way.
        viewModelScope.launch(CoroutineExceptionHandler { _, err ->
            Log.e("BaseViewMode_doAsyncStrResult:" + err, err)
        }) {
            try {
                val reqResult = async { doInAsync() }.await()
                Log.i("请求结果：${reqResult}")
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
            }
        }
    }

    fun logException(e: Throwable) {
        // The default of "" means that uploading is off unless the stored switch is exactly "on".
        val setLogSwitch = MMKV.defaultMMKV().decodeString("logSwitch", "")
        if ("on"==setLogSwitch) {
            // 将异常信息转换为字符串
            val writer = StringWriter()
            val printWriter = PrintWriter(writer)
            e.printStackTrace(printWriter)
            val exceptionAsString = writer.toString()
            Log.d("logException==>$exceptionAsString")
            // The stored username is sent as the phone number. The empty default means the !! only
            // fails if MMKV itself returns null.
            val phone = MMKV.defaultMMKV().decodeString("remember_username", "")!!

            val root = JSONObject()
            val androidVersion = Build.VERSION.RELEASE
            val sdkInt = Build.VERSION.SDK_INT
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val brand = Build.BRAND
            val device = Build.DEVICE
            val hardware = Build.HARDWARE
            // The payload has the shape {"streams":[{"stream":{device
            // fields},"values":[[timestamp, trace]]}]}, with a single entry per exception.
            val streams = JSONArray()
            val streamWrap = JSONObject()
            val stream = JSONObject()
            val valuesArr = JSONArray()
            val arrayInner = JSONArray()

            stream.put("phoneNumber", phone)
            stream.put("appVersion", "1.0.6.0.release")
            stream.put("androidVersion", androidVersion)
            stream.put("sdkInt", sdkInt)
            stream.put("manufacturer", manufacturer)
            stream.put("model", model)
            stream.put("brand", brand)
            stream.put("device", device)
            stream.put("hardware", hardware)

            // Appending six zeros turns milliseconds into a nanosecond string, so 1234 becomes
            // "1234000000".
            valuesArr.put(0,  System.currentTimeMillis().toString() + "000000")
            valuesArr.put(1,  exceptionAsString)

            streamWrap.put("stream", stream)
            arrayInner.put(0, valuesArr)
            streamWrap.put("values", arrayInner)

            streams.put(0, streamWrap)
            root.put("streams", streams)


            Log.d("json==>${root}")

            // The request body is built here, but it is sent only when the coroutine started below
            // runs postErrLog.
            val retrofit = NetService.instances.createHttps(HttpApi::class.java)
            val body = root.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            // The upload goes through doAsyncStrResult, not doAsync, so a failed upload never calls
            // logException again and cannot loop, and no status reaches the screen's observers.
            doAsyncStrResult(HttpReqType.APPSHAREINFO) {
                retrofit.postErrLog(body)
            }
        }
    }

    // 仅组装参数，未实际发送
    fun postErrLog(
        phone: String
    ) {
        // Reads the stored token with an empty default, so a missing key gives "" rather than an
        // exception.
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!

        val reqMap = mutableMapOf<String, String>(
            "phoneNumber" to phone,
            "phToken" to phToken,
        )
    }
}
