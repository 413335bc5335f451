/*
 * Sends the app's backend requests and loads nodes from third-party subscription URLs. Most
 * methods read the stored token and phone number from the default MMKV store, falling back to
 * empty strings, and pass them as a parameter map. They wrap the HttpApi call in a lambda handed
 * to doAsync, which is inherited from PublicViewMode, together with an HttpReqType tag.
 * getNodeOther works on its own instead: it calls the URL with OkHttp, reads the traffic header,
 * turns the YAML body into ClashNodebBean objects and reports the outcome through an
 * AsyncCallBackListener.
 */
package com.galdalio.clash.fragment

import com.pelvarel.vpn.common.log.Log
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import java.math.BigDecimal
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

class AccelerateViewModel : PublicViewMode() {

    //检查版本更新
    fun appCheck() {
        val httpApi=NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token=MMKV.defaultMMKV().decodeString("ph_token","")!!
        val username=MMKV.defaultMMKV().decodeString("remember_username","")!!
        // versionNo and versionType are fixed literals sent with every version check, next to the
        // stored credentials.
        val paramsMap= mutableMapOf("phToken" to token,"phoneNumber" to username,"versionNo" to "1060","versionType" to "1")
        Log.d("appCheck==>$paramsMap")
        // The API call sits inside a lambda, so it is not made here; doAsync decides when it is
        // invoked.
        doAsync(HttpReqType.App_VERION_CHECK ){
            httpApi.appUpgrade(paramsMap)
        }
    }

    //查询app启动状态
    fun appStartupStatus(){
        val httpApi=NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token=MMKV.defaultMMKV().decodeString("ph_token","")!!
        val username=MMKV.defaultMMKV().decodeString("remember_username","")!!
        val paramsMap= mutableMapOf("phToken" to token,"phoneNumber" to username)
        Log.d("appCheck==>$paramsMap")
        doAsync(HttpReqType.AppStartupStatus){
            httpApi.appStartupStatus(paramsMap)
        }
    }

    //上报停止连接状态
    fun appStopStatus(addId: Int){
        val httpApi=NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token=MMKV.defaultMMKV().decodeString("ph_token","")!!
        val username=MMKV.defaultMMKV().decodeString("remember_username","")!!
        val paramsMap= mutableMapOf("phToken" to token,"phoneNumber" to username)
        // The id goes in a JSON body, while the credentials travel in the separate parameter map;
        // for example, addId 7 gives the body {"id":7}.
        val map = hashMapOf<String,Any>()
        map["id"] = addId
        val jsonObject = Gson().toJson(map)
        val requestBody = jsonObject.toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.AppStopStatus){
            httpApi.appStopStatus(paramsMap,requestBody)
        }
    }

    //上报连接状态
    fun appUpStatus(addId: Int){
        val httpApi=NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token=MMKV.defaultMMKV().decodeString("ph_token","")!!
        val username=MMKV.defaultMMKV().decodeString("remember_username","")!!
        val paramsMap= mutableMapOf("phToken" to token,"phoneNumber" to username)
        val map = hashMapOf<String,Any>()
        map["id"] = addId
        val jsonObject = Gson().toJson(map)
        val requestBody = jsonObject.toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.AppUpStatus){
            httpApi.appUpStatus(paramsMap,requestBody)
        }
    }

    fun getAirNodes(){
        val httpApi=NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token=MMKV.defaultMMKV().decodeString("ph_token","")!!
        val username=MMKV.defaultMMKV().decodeString("remember_username","")!!
        val paramsMap= mutableMapOf("phToken" to token,"phoneNumber" to username)
        Log.d("acc getAirportNode")
        doAsync(HttpReqType.GET_AIRNODES){
            httpApi.getAirportNode(paramsMap)
        }
    }

    fun getNodes(){
        val httpApi=NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token=MMKV.defaultMMKV().decodeString("ph_token")
        val username=MMKV.defaultMMKV().decodeString("remember_username")
        val params=mutableMapOf("phToken" to token,"phoneNumber" to username)
    }

    //查询某单个节点信息
    fun getSelectNodeInfo(){
        // Unlike the other requests, this one uses createHttps instead of createHttpsEncodeStr and
        // sends no credentials.
        val httpApi=NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.SelectNode){
            httpApi.selectNodeInfo("5055")
        }
    }

    //获取其他订阅地址的节点
    suspend fun getNodeOther(url:String,listener: AsyncCallBackListener){
        try {
            Log.d("get_Node_Other start")
            // A new OkHttpClient is built on each call, and execute() blocks the calling thread
            // until the reply arrives.
            val client = OkHttpClient()
            // The User-Agent is fixed to a Clash for Windows string for every subscription
            // request.
            val request = Request.Builder().url(url).header("User-Agent","ClashforWindows/0.19.23").build()
            // use closes the response on every path, including the early returns and exceptions.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful || response.headers["subscription-userinfo"] == null) {
                    // A non-2xx reply or a missing header is reported through faild.
                    listener.faild(response)
                    return
                }
                val info=response.headers["subscription-userinfo"]
                if (response.isSuccessful && info!=null) {

                    var upload=0L
                    var download=0L
                    var total=0L
                    var expire=0L

                    // Segments are matched with contains, not equality, because splitting on ";"
                    // keeps leading spaces; for example, "upload=100; total=1000" gives upload 100
                    // and total 1000. A segment without "=" makes data[1] throw, and a fractional
                    // value such as "1.5" makes longValueExact throw; both end in the catch below.
                    info.split(";").forEach {
                        val data=it.split("=")
                        if(data[0].contains("upload")&& data[1].isNotEmpty()){
                            upload= BigDecimal(data[1]).longValueExact()
                        }else if(data[0].contains("download")&& data[1].isNotEmpty()){
                            download= BigDecimal(data[1]).longValueExact()
                        }else if(data[0].contains("total")&& data[1].isNotEmpty()){
                            total= BigDecimal(data[1]).longValueExact()
                        }else if(data[0].contains("expire")&& data[1].isNotEmpty() && data[1].isNotEmpty()){
                            // expire is read as seconds and scaled to milliseconds, so "2" becomes
                            // 2000 and "1.5" becomes 1500.
                            expire=(data[1].toDouble()*1000).toLong()
                        }
                    }
                    Log.d("upload==>$upload, download==>$download, total==>$total, expire==>$expire")

                    // The body can be read only once; if it is null, no listener method is called.
                    val body=response.body?.string()

                    if(body!=null){
                        // SafeConstructor builds only plain maps, lists and scalars, not arbitrary
                        // Java classes named in the YAML.
                        val yaml= Yaml(SafeConstructor(LoaderOptions()))
                        // A top-level value that is not a mapping fails this cast and is reported
                        // through err.
                        val map: java.util.HashMap<*, *> = yaml.load<Any>(body) as java.util.HashMap<*, *>
                        // If there is no proxies key, the result is null and the method returns
                        // without calling the listener.
                        val nodes=map.get("proxies") as ArrayList<Map<String,Any>>?

                        if(nodes!=null){
                            val gson=Gson()
                            val tempList = ArrayList<ClashNodebBean>()
                            for (node in nodes){
                                // Each node map is written to JSON and read back, so Gson maps the
                                // YAML keys onto ClashNodebBean fields.
                                tempList.add(gson.fromJson(gson.toJson(node).toString(), ClashNodebBean::class.java)!!)
                            }
                            listener.suc(tempList)
                        }
                    }
                }else{
                    listener.faild(response)
                    return
                }
            }
        }catch (e:Exception){
            // Exceptions are logged and reported through err.
            e.printStackTrace()
            Log.d("e==>${e.localizedMessage}")
            // localizedMessage can be null, so the exception's toString is used as the message in
            // that case.
            listener.err(e.localizedMessage ?: e.toString(), e)
        }
    }
}
