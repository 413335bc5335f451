/*
 * Fetches host and address information over HTTP and hands it back through callbacks. Each method
 * builds a client for a fixed base URL with NetService.instances.createFreeBaseUrl and runs the
 * request inside the inherited doAsyncNoNeedReturn with the GET_HOST tag. It then reports through
 * the caller's AsyncCallback or AsyncBodyCallback: suc on success, or err when the request or its
 * processing throws. The three host-list methods share one decrypt, split and store sequence and
 * write the same two MMKV keys, so when several succeed the last one to finish sets the stored
 * values. getServiceAclAndSet alone launches on GlobalScope and turns a DomainRsp into an ordered
 * rule list.
 */
package com.galdalio.clash.base

import android.util.Log
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.entity.DomainRsp
import com.galdalio.clash.listener.AsyncBodyCallback
import com.galdalio.clash.listener.AsyncCallback
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.util.AESUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Open so subclasses can inherit these lookups along with doAsyncNoNeedReturn and
 * doAsyncEncodeStrBg from BaseViewMode.
 */
open class PublicViewMode: BaseViewMode() {

    /**
     * Reports completion only through callback and stores what it finds in MMKV rather than
     * returning it.
     */
    fun getHost(callback: AsyncCallback){
        val api = NetService.instances.createFreeBaseUrl("https://hostlist.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getHost()
                // A null or zero-length response skips storage entirely but still reaches
                // callback.suc(), and any previously stored hosts are left unchanged.
                host?.takeIf { it.length > 0 }?.run {
                    // The payload is an encrypted "+"-separated host list
                    val decrypted = AESUtil.decrypt(this)!!
                    val hosts = decrypted.split("+")
                    if(hosts.isNotEmpty()){
                        // Example: the decrypted text "a+b+a" stores "a" under first_host and the
                        // set {a, b} under router_host, because toSet collapses duplicates.
                        MMKV.defaultMMKV().encode("first_host",hosts[0])
                        MMKV.defaultMMKV().encode("router_host",hosts.toSet())
                    }

                }
                callback.suc()
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * Parses and stores exactly like getHost and differs only in base URL and api method, so any
     * change to parsing or keys must be made in all three host-list methods.
     */
    fun getHostByAWS(callback: AsyncCallback) {
        val api = NetService.instances.createFreeBaseUrl("https://mirror-bucket.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getHostAWS()
                host?.takeIf { it.length > 0 }?.run {
                    val decrypted = AESUtil.decrypt(this)!!
                    val hosts = decrypted.split("+")
                    if(hosts.isNotEmpty()){
                        MMKV.defaultMMKV().encode("first_host",hosts[0])
                        MMKV.defaultMMKV().encode("router_host",hosts.toSet())
                    }

                }
                callback.suc()
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * This is the third copy of the getHost sequence, reading from raw.githubusercontent.com
     * through getHostGithubjl.
     */
    fun getHostByGithub(callback: AsyncCallback) {
        val api = NetService.instances.createFreeBaseUrl("https://raw.githubusercontent.com/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getHostGithubjl()
                host?.takeIf { it.length > 0 }?.run {
                    val decrypted = AESUtil.decrypt(this)!!
                    val hosts = decrypted.split("+")
                    if(hosts.isNotEmpty()){
                        MMKV.defaultMMKV().encode("first_host",hosts[0])
                        MMKV.defaultMMKV().encode("router_host",hosts.toSet())
                    }

                }
                callback.suc()
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * The raw response goes to callback.suc unparsed and nothing is stored, unlike the host-list
     * methods.
     */
    fun getLocalHost(callback: AsyncBodyCallback){
        val api = NetService.instances.createFreeBaseUrl("https://backend.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getLocalKefuHost()
                callback.suc(host)
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * The same base URL as getHost is used with a different endpoint, and the body is passed
     * through untouched.
     */
    fun getTzKefuHost(callback: AsyncBodyCallback){
        val api = NetService.instances.createFreeBaseUrl("https://hostlist.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getTaiZiKefuHost()
                callback.suc(host)
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }
    fun getYunTiKefuHost(callback: AsyncBodyCallback){
        val api = NetService.instances.createFreeBaseUrl("https://hostlist.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getYunTiKefuHost()
                callback.suc(host)
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }
    fun getYmKefuHost(callback: AsyncBodyCallback){
        val api = NetService.instances.createFreeBaseUrl("https://backend.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getKefuHost()
                callback.suc(host)
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }
    /**
     * pId only selects which endpoint to call and is not sent with the request.
     */
    fun getTzRegisterHost(pId:String,callback: AsyncBodyCallback){
        val api = NetService.instances.createFreeBaseUrl("https://hostlist.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                // The comparison is exact string equality, so any other pId, including an empty
                // one, falls through to getTzRegister.
                val host = if (pId == "182269")  api.getTz182269Register() else api.getTzRegister()
                callback.suc(host)
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }
    fun getBzyKefuHost(callback: AsyncBodyCallback){
        val api = NetService.instances.createFreeBaseUrl("https://hostlist.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getBzyKefuHost()
                callback.suc(host)
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }
    fun getBzyRegisterHost(callback: AsyncBodyCallback){
        val api = NetService.instances.createFreeBaseUrl("https://hostlist.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getBzyRegister()
                callback.suc(host)
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }
    fun getYunTiRegisterHost(callback: AsyncBodyCallback){
        val api = NetService.instances.createFreeBaseUrl("https://hostlist.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getYuntiRegister()
                callback.suc(host)
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * It follows the same pass-through pattern as the other register lookups, and only the api
     * method differs.
     */
    fun getRegisterHost(callback: AsyncBodyCallback){
        val api = NetService.instances.createFreeBaseUrl("https://hostlist.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getYmRegister()
                callback.suc(host)
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }
    /**
     * Fire-and-forget: it takes no callback, and nothing waits on the launched coroutine.
     */
    fun getServiceAclAndSet() {
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        GlobalScope.launch {
            // doAsyncEncodeStrBg is given DomainRsp as the expected type; the safe cast below
            // skips all processing when the result is null or any other type.
            val result = doAsyncEncodeStrBg(DomainRsp::class.java) {
                api.getDomain()
            }
            Logger.d("~~~~~! $result")
            (result as? DomainRsp)?.let { rsp ->
                val list: ArrayList<String> = ArrayList()

                // When data is null, proxyPattern is null rather than 0, so the else branch picks
                // bypass_all and proxy_list.
                if (rsp.data?.proxyPattern == 0) {
                    // The two section headers go first, so domain entries added later follow them
                    // in the list.
                    list.add("[proxy_all]")
                    list.add("[bypass_list]")
                } else {
                    list.add("[bypass_all]")
                    list.add("[proxy_list]")
                }
                rsp.data?.domain?.forEach {
                    var domainFormat = it
                    Logger.d("domainFormat : $domainFormat")
                    if (domainFormat.startsWith("https://www.", true)) {
                        domainFormat = domainFormat.replaceFirst("https://www.", "", true)
                        Logger.d("domainFormat 1 : $domainFormat")
                    } else {
                        Logger.d("domainFormat 2 : $domainFormat")
                    }
                    // Only one trailing slash is removed, so "site.com//" becomes "site.com/".
                    if (domainFormat.endsWith("/")) {
                        // substring(0, lastIndex) keeps every character except the last one.
                        domainFormat = domainFormat.substring(0, domainFormat.lastIndex)
                        Logger.d("domainFormat 3 : $domainFormat")
                    }
                    Logger.d("domainFormat 11 : $domainFormat")
                    list.add(domainFormat)
                }
            }
        }

    }

    /**
     * Logs the raw response under the tag "getCustomServiceHost" before handing it to
     * callback.suc.
     */
    fun getCustomServiceHost(callback: AsyncBodyCallback) {
        val api = NetService.instances.createFreeBaseUrl("https://helpdesk.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getGaldaLioKefuHost()
                Log.i("getCustomServiceHost", "Kf host::$host")
                callback.suc(host)
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * It reuses the "getCustomServiceHost" log tag, so log lines under that tag may come from any
     * of the three customer-service methods.
     */
    fun getCustomServiceNet(callback: AsyncBodyCallback) {
        val api = NetService.instances.createFreeBaseUrl("https://netconfig.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getKklNetHost()
                Log.i("getCustomServiceHost", "Kf host::$host")
                callback.suc(host)
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }
    /**
     * This pairs with getCustomServiceNet, using the same pass-through handling against a
     * different base URL and endpoint.
     */
    fun getCustomServiceNetS3(callback: AsyncBodyCallback) {
        val api = NetService.instances.createFreeBaseUrl("https://mirror-bucket.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val host = api.getKklNetS3()
                Log.i("getCustomServiceHost", "Kf host::$host")
                callback.suc(host)
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }
}
