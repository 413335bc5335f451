/*
 * Sends the main screen's account, status and node requests to the server, and fetches proxy
 * subscriptions. Most methods read the stored "ph_token" and "remember_username" from the default
 * MMKV store at call time and build a parameter map from them. They then hand an HttpApi call to
 * doAsync or doAsyncEncodeStr from PublicViewMode, tagged with an HttpReqType so the result can be
 * routed. A Timer and TimerTask pair runs sendHeartbeat periodically between startHeartBeat and
 * stopHeartBeat. getNodeOther instead fetches a URL directly with OkHttp and turns its YAML proxy
 * list into ClashNodebBean objects for an AsyncCallBackListener.
 */
package com.galdalio.clash.vm

import com.pelvarel.vpn.common.log.Log
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.entity.Node
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.HeartBeatRsp
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask

/**
 * View model whose request methods carry no result themselves; each one's outcome comes back
 * through the PublicViewMode async helpers under its HttpReqType tag.
 */
class MainAtyVM : PublicViewMode() {
    //    抓心跳
    @JvmField
    var heartBeatTimer: Timer? = null;
    /**
     * Set together with heartBeatTimer by startHeartBeat and cleared together with it by
     * stopHeartBeat; a non-null timer marks the heartbeat as running.
     */
    @JvmField
    var heartBeatTask: TimerTask? = null;

    //    抓心跳
    fun sendHeartbeat() {
        val http = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)

        // With no node stored, currentNode is null and currentNode?.id.toString() yields the
        // string "null", so selectNodeId is still sent.
        var currentNode: Node? =  MMKV.defaultMMKV().decodeParcelable("current_node", Node::class.java)

        val ph_token = MMKV.defaultMMKV().decodeString("ph_token", "")
        val remember_username = MMKV.defaultMMKV().decodeString(
            "remember_username",
            ""
        )

        // Built again on every call, so each timer tick sends the token, username and node that
        // are stored at that moment, along with the device's OS release, brand and product.
        var body = hashMapOf<String, Any>(
            Pair("phToken", ph_token!!),
            Pair("phoneNumber", remember_username!!),
            Pair("channelId", "5055"),
            Pair("plat", "Android"),
            Pair("ver", "1060"),
            Pair("platver", android.os.Build.VERSION.RELEASE),
            Pair("br", android.os.Build.BRAND),
            Pair("selectNodeId", currentNode?.id.toString()),
            Pair("md", android.os.Build.PRODUCT)
        )
        // Unlike most calls here, the response is decoded into HeartBeatRsp by doAsyncEncodeStr;
        // the lambda captures http and body built above.
        doAsyncEncodeStr(HttpReqType.HEARTBEAT, HeartBeatRsp::class.java) {
            http.heartbeat(body)
        }
    }

    //    抓更新等各种信息
    fun appCheck() {
        val http = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        var ph_token = MMKV.defaultMMKV().decodeString(
            "ph_token",
            ""
        )!!
        var remember_username = MMKV.defaultMMKV().decodeString(
            "remember_username",
            ""
        )

        var body = mutableMapOf<String, Any>(
            Pair("phToken", ph_token),
            Pair("phoneNumber", remember_username!!),
            Pair("versionNo", "1060"),
            Pair("versionType", "1"),
            Pair("invitationCode", "5055")
        )

        // Subtracting the key gives a new map without the token, so the log shows the other fields
        // but not the session token.
        Log.d("appCheck==>${body - "phToken"}")

        // The map above is passed unchanged as the request parameters for the version check,
        // tagged App_VERION_CHECK.
        doAsync(HttpReqType.App_VERION_CHECK) {
            http.appUpgrade(body)
        }
    }

    //    app等打开通知
    fun appStartupStatus() {
        val http = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        var ph_token = MMKV.defaultMMKV().decodeString(
            "ph_token",
            ""
        )!!
        var remember_username = MMKV.defaultMMKV().decodeString(
            "remember_username",
            ""
        )
        var body = mutableMapOf<String, Any>(
            Pair("phToken", ph_token),
            Pair("phoneNumber", remember_username!!)
        )
        // Logs the map minus the token, as appCheck does.
        Log.d("appCheck==>${body - "phToken"}")

        doAsync(HttpReqType.AppStartupStatus) {
            http.appStartupStatus(body)
        }
    }

    //    抓log, 切换节点，中断关闭通知
    fun appStopStatus(addId: Int) {
        val http = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        var ph_token = MMKV.defaultMMKV().decodeString(
            "ph_token",
            ""
        )!!
        var remember_username = MMKV.defaultMMKV().decodeString(
            "remember_username",
            ""
        )
        var body = mutableMapOf<String, Any>(
            Pair("phToken", ph_token),
            Pair("phoneNumber", remember_username!!)
        )

        // The id travels as a JSON body while the credentials go in the parameter map; for example
        // addId 7 serializes to {"id":7}.
        var addBody = hashMapOf<String, Any>(Pair("id", addId))
        var strBody = Gson().toJson(addBody)
        val requestBody = strBody!!.toRequestBody(
            "application/json; charset=utf-8".toMediaType()
        )

        // Both the map and the prebuilt JSON body are captured by the lambda and passed to
        // appStopStatus.
        doAsync(HttpReqType.AppStopStatus) {
            http.appStopStatus(body, requestBody)
        }
    }

    //   汇报gb运行和流量
    fun appUpStatus(addId: Int) {
        val http = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        var ph_token = MMKV.defaultMMKV().decodeString(
            "ph_token",
            ""
        )!!
        var remember_username = MMKV.defaultMMKV().decodeString(
            "remember_username",
            ""
        )
        var body = mutableMapOf<String, Any>(
            Pair("phToken", ph_token),
            Pair("phoneNumber", remember_username!!)
        )

        // Same split as appStopStatus: credentials in the map, {"id": addId} as the JSON body.
        var addBody = hashMapOf<String, Any>(Pair("id", addId))
        var strBody = Gson().toJson(addBody)
        val requestBody = strBody!!.toRequestBody(
            "application/json; charset=utf-8".toMediaType()
        )

        doAsync(HttpReqType.AppUpStatus) {
            http.appUpStatus(body, requestBody)
        }
    }

    /**
     * Verifies the stored session; the response is decoded into CheckLoginRsp and routed under
     * CHECK_LOGIN.
     */
    fun checkLogin() {
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        var ph_token = MMKV.defaultMMKV().decodeString(
            "ph_token",
            ""
        )!!
        var remember_username = MMKV.defaultMMKV().decodeString(
            "remember_username",
            ""
        )

        var map = mutableMapOf<String, Any>(
            Pair("phToken", ph_token),
            Pair("phoneNumber", remember_username!!)
        )
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java) {
            api.checkLogin(map)
        }
    }

    fun downLoadFile(url: String, downLoadListener: DownLoadListener) {
        // Delegates entirely to NetService; progress and completion are reported through
        // downLoadListener.
        NetService.instances.downloadFile(url, downLoadListener)
    }

    fun getActivity() {
        // Built with createHttps rather than createHttpsEncodeStr, and asks for a fixed first page
        // of five HOME entries.
        val api = NetService.instances.createHttps(HttpApi::class.java)
        var remember_username = MMKV.defaultMMKV().decodeString(
            "remember_username",
            ""
        )
        var ph_token = MMKV.defaultMMKV().decodeString(
            "ph_token",
            ""
        )
        var map = hashMapOf<String, Any>(
            Pair("phoneNumber", remember_username!!),
            Pair("phToken", ph_token!!),
            Pair("pageNum", "1"),
            Pair("pageSize", "5"),
            Pair("clientTypeArray", "1"),
            Pair("moduleType", "HOME")
        )
        doAsync(HttpReqType.GetActivity) {
            api.getActivity(map)
        }
    }

    //获取该用户关联的机场节点
    fun getAirNodes() {
        // Requests the node list tied to this account, sending the stored credentials and a fixed
        // version field.
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        var ph_token = MMKV.defaultMMKV().decodeString(
            "ph_token",
            ""
        )
        var remember_username = MMKV.defaultMMKV().decodeString(
            "remember_username",
            ""
        )

        var body = mutableMapOf<String, Any>(
            Pair("phToken", ph_token!!),
            Pair("phoneNumber", remember_username!!),
            Pair("version", "1060")
        )
        Log.d("new main getAirportNode")

        doAsync(HttpReqType.GET_AIRNODES) {
            api.getAirportNode(body)
        }
    }

    fun getExpensesRecord(page: NewMainActivity.PageInfo) {
        // Pages through order records five at a time; pageno comes from page.page, so page 3 sends
        // "3".
        val api = NetService.instances.createHttps(HttpApi::class.java)
        var remember_username = MMKV.defaultMMKV().decodeString(
            "remember_username",
            ""
        )
        var ph_token = MMKV.defaultMMKV().decodeString("ph_token", "")
        // No fallback is given here, so the call needs a stored user_id; if decodeString returns
        // null, the !! below throws.
        var user_id = MMKV.defaultMMKV().decodeString("user_id")
        var map = hashMapOf<String, Any>(
            Pair("phoneNumber", remember_username!!),
            Pair("userId", user_id!!),
            Pair("phToken", ph_token!!),
            Pair("pageno", page.page.toString()),
            Pair("pageSize", "5")
        )
        doAsync(HttpReqType.EXPENSES_RECORD) {
            api.phOrderList(map)
        }
    }

    //会员还有多少天过期
    fun getExpiryDays() {
        // Asks for the remaining membership days with the stored credentials; the result arrives
        // under ExpiryDays.
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)

        var ph_token = MMKV.defaultMMKV().decodeString("ph_token", "")
        var remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")

        var body = mutableMapOf<String, Any>(
            Pair("phToken", ph_token!!),
            Pair("phoneNumber", remember_username!!)
        )
        Log.d("new main getAirportNode")
        doAsync(HttpReqType.ExpiryDays) {
            api.getExpiryDays(body)
        }
    }

    //    logoutDel
    fun getLogoutDel() {
        // Sends only the phone number and token, through the createHttps client, tagged LogOutDel.
        val api = NetService.instances.createHttps(HttpApi::class.java)
        var remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")
        var ph_token = MMKV.defaultMMKV().decodeString("ph_token", "")

        var map = hashMapOf<String, Any>(
            Pair("phoneNumber", remember_username!!),
            Pair("phToken", ph_token!!)
        )
        doAsync(HttpReqType.LogOutDel) {
            api.logOutDel(map)
        }
    }

    /**
     * Runs the request with execute() on the calling thread, so on Android it must be called off
     * the main thread; any exception, including a failed cast or number parse, ends in
     * listener.err.
     */
    fun getNodeOther(url: String, listener: AsyncCallBackListener) {
        Log.d("get_Node_Other start")
        val client = OkHttpClient()
        try {
            client.newCall(
                Request.Builder()
                    .url(url)
                    .header("User-Agent", "ClashforWindows/0.19.23")
                    .build()
            ).execute().use { response ->
                if (!response.isSuccessful || response.headers["subscription-userinfo"] == null) {
                    listener.faild(response)
                    return@use
                }

                var userInfo = response.headers["subscription-userinfo"]
                if (response.isSuccessful && userInfo != null) {
                    // The header is split into key=value parts; for "upload=1024; download=2048"
                    // the second part keeps its leading space, which the contains checks tolerate.
                    val infoList = userInfo.split(";")
                    var upload: Long = 0
                    var download: Long = 0
                    var total: Long = 0
                    var expire: Long = 0
                    infoList.forEach {
                        // A part with no "=" leaves tmp with one element, and tmp[1] then throws.
                        // That lands in the catch below, which reports it through err.
                        val tmp = it.split("=")
                        if (tmp[0].contains("upload") && tmp[1].length > 0) {
                            // longValueExact throws ArithmeticException for a fractional value
                            // such as "1.5", which the catch turns into listener.err.
                            upload = BigDecimal(tmp[1]).longValueExact()
                        } else if (tmp[0].contains("download") && tmp[1].length > 0) {
                            download = BigDecimal(tmp[1]).longValueExact()
                        } else if (tmp[0].contains("total") && tmp[1].length > 0) {
                            total = BigDecimal(tmp[1]).longValueExact()
                        } else if (tmp[0].contains("expire") && tmp[1].length > 0 && tmp[1].length > 0) {
                            // The expire value is scaled by 1000, so "12.5" becomes 12500.
                            expire = (tmp[1].toDouble() * 1000).toLong()
                        }
                    }
                    Log.d("upload==>$upload, download==>$download, total==>$total, expire==>$expire")
                    // The body is read once into a string; when it is null, none of the listener's
                    // methods is called.
                    var responseBody = response.body?.string()
                    if (responseBody != null) {
                        val yaml = Yaml(SafeConstructor())

                        // SafeConstructor restricts the YAML load to standard types; a document
                        // whose top level isn't a mapping fails the HashMap cast and goes to err.
                        val m = yaml.load<Any>(responseBody) as HashMap<*, *>

                        // Without a "proxies" key, the method returns without calling any listener
                        // method.
                        val proxies = m["proxies"]
                        if (proxies != null) {
                            val proxiesArry = proxies as ArrayList<*>
                            val gson = Gson()
                            val nodeList = ArrayList<ClashNodebBean>()
                            proxiesArry.forEach {
                                // Each proxy entry is serialized back to JSON and parsed again so
                                // Gson maps its keys onto ClashNodebBean fields by name.
                                val tmp = gson.fromJson(
                                    gson.toJson(it).toString(),
                                    ClashNodebBean::class.java
                                )!!
                                nodeList.add(tmp)
                            }
                            listener.suc(nodeList)
                        }
                    }
                } else {
                    listener.faild(response)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("e==>" + e.localizedMessage)
            // Falls back to toString() when the exception has no localized message, so err always
            // gets a non-null string.
            listener.err(e.localizedMessage ?: e.toString(), e)
        }

    }

    fun getNoticeInfo() {
        val api = NetService.instances.createHttps(HttpApi::class.java)
        // Shares the noticeAndUpdate endpoint with getRunningNoticeInfo; this call sends no
        // actType and is tagged PHDOWNLOADURL.
        var user_id = MMKV.defaultMMKV().decodeString("user_id", "")
        var ph_token = MMKV.defaultMMKV().decodeString("ph_token", "")
        var remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")

        var map = mutableMapOf<String, Any>(
            Pair("userId", user_id!!),
            Pair("phoneNumber", remember_username!!),
            Pair("phToken", ph_token!!),
            Pair("osType", "1")
        )
        doAsync(HttpReqType.PHDOWNLOADURL) {
            api.noticeAndUpdate(map)
        }
    }

    //gb汇报
    fun getReport(orderId: Int) {
        // Reports usage for one order; orderId goes into the JSON body as {"id": orderId}, and the
        // credentials go in the map.
        val http = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        var ph_token = MMKV.defaultMMKV().decodeString(
            "ph_token",
            ""
        )!!
        var remember_username = MMKV.defaultMMKV().decodeString(
            "remember_username",
            ""
        )
        var body = mutableMapOf<String, Any>(
            Pair("phToken", ph_token),
            Pair("phoneNumber", remember_username!!)
        )

        var addBody = hashMapOf<String, Any>(Pair("id", orderId))
        var strBody = Gson().toJson(addBody)
        val requestBody = strBody!!.toRequestBody(
            "application/json; charset=utf-8".toMediaType()
        )

        doAsync(HttpReqType.Report) {
            http.getReport(body, requestBody)
        }
    }

//    RUNNING 接口
    fun getRunningNoticeInfo() {
        val api = NetService.instances.createHttps(HttpApi::class.java)
        var user_id = MMKV.defaultMMKV().decodeString("user_id", "")
        var ph_token = MMKV.defaultMMKV().decodeString("ph_token", "")
        var remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")

        // Same fields as getNoticeInfo plus actType "Running"; the different HttpReqType lets the
        // receiver tell the two responses apart.
        var map = mutableMapOf<String, Any>(
            Pair("userId", user_id!!),
            Pair("phoneNumber", remember_username!!),
            Pair("phToken", ph_token!!),
            Pair("actType", "Running"),
            Pair("osType", "1")
        )
        doAsync(HttpReqType.GetRuningNotice) {
            api.noticeAndUpdate(map)
        }
    }

    fun getSelectNodeInfo() {
        // The only request here that sends no stored credentials, just the fixed channel string.
        val api = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.SelectNode) {
            api.selectNodeInfo("5055")
        }
    }


    //    抓上传路径
    fun getUploadParameters() {
        // Fetches the upload parameters with the stored phone number and token, through the
        // createHttps client.
        val api = NetService.instances.createHttps(HttpApi::class.java)
        var remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")
        var ph_token = MMKV.defaultMMKV().decodeString("ph_token", "")
        var map = hashMapOf<String, Any>(
            Pair("phoneNumber", remember_username!!),
            Pair("phToken", ph_token!!)
        )
        doAsync(HttpReqType.UploadParameters) {
            api.getUploadParameters(map)
        }
    }

    fun startHeartBeat() {
        // The null check keeps a second call from starting another timer while one is running.
        if (heartBeatTimer == null) {
            heartBeatTimer = Timer()
            heartBeatTask = object : TimerTask() {
                override fun run() {
                    Logger.d("心跳")
                    sendHeartbeat()
                }
            }
            // The first heartbeat fires 100 s after this call, then one every 600 s. Calling this
            // again before stopHeartBeat keeps that schedule, as java.util.Timer refuses to
            // schedule a task twice. A cancelled Timer or TimerTask can never be scheduled again.
            heartBeatTimer?.schedule(heartBeatTask, 100000L, 600000L)
        }

    }

    /**
     * Cancelling the timer stops future ticks but lets a sendHeartbeat that is already running
     * finish. Both fields are cleared so the next startHeartBeat builds a new Timer and TimerTask.
     */
    fun stopHeartBeat() {
        heartBeatTimer?.cancel()
        heartBeatTimer = null
        heartBeatTask?.cancel()
        heartBeatTask = null
    }

    /**
     * Sends the stored credentials for the VIP sign request, routed under VIPSIGN.
     */
    fun vipSign() {
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)

        var ph_token = MMKV.defaultMMKV().decodeString(
            "ph_token",
            ""
        )
        var remember_username = MMKV.defaultMMKV().decodeString(
            "remember_username",
            ""
        )

        var body = mutableMapOf<String, Any>(
            Pair("phToken", ph_token!!),
            Pair("phoneNumber", remember_username!!)
        )

        doAsync(HttpReqType.VIPSIGN) {
            api.VipSign(body)
        }
    }

}
