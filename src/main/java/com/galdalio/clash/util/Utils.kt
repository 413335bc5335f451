/*
 * Groups stateless helpers for device IDs, network and VPN checks, log and text parsing, input
 * validation, and view and system queries. The ID methods chain as fallbacks: getUniqueID falls
 * back to getShortDeviceId, which falls back to a random value. Both hash through md5Hex and keep
 * its first 8 hex characters.
 */
package com.galdalio.clash.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaDrm
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.annotation.RequiresApi

import com.galdalio.clash.levellog.AppLog

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.random.Random

import okhttp3.OkHttpClient
import okhttp3.Request

object Utils {


    @SuppressLint("HardwareIds")
    fun getShortDeviceId(context: Context): String {
        // Returns 8 lowercase hex characters; if the ID lookup throws, a random UUID prefix is
        // returned, so the value then differs on every call.
        return try {
            val androidId = Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (TextUtils.isEmpty(androidId)) {
                md5Hex(Build.FINGERPRINT).substring(0, 8)
            } else {
                md5Hex(androidId).substring(0, 8)
            }
        } catch (e: Exception) {
            UUID.randomUUID().toString().substring(0, 8)
        }
    }

    /**
     * Each digest byte is masked to 0..255 and written as two hex digits, giving 32 characters;
     * e.g. byte -1 becomes "ff" and byte 10 becomes "a", padded to "0a".
     */
    fun md5Hex(info: String): String {
        return try {
            val md5 = MessageDigest.getInstance("MD5")
            val md5Bytes = md5.digest(info.toByteArray(StandardCharsets.UTF_8))
            val hexValue = StringBuilder()
            for (md5Byte in md5Bytes) {
                val inr = md5Byte.toInt() and 0xff
                if (Integer.toHexString(inr).length == 1) {
                    hexValue.append("0").append(Integer.toHexString(inr))
                } else {
                    hexValue.append(Integer.toHexString(inr))
                }
            }
            hexValue.toString()
        } catch (e: NoSuchAlgorithmException) {
            // A 36-character random UUID string still allows substring(0, 8) in callers.
            return UUID.randomUUID().toString()
        }
    }
    /**
     * 检查 HTTP(S) 地址是否可访问
     *
     * 方法：请求 url 的第一个字节，返回 2xx 或 3xx 表示成功
     *
     * @param timeoutMs 超时时间（ms）
     * @return true=网络可用；false=不可用
     */
    fun checkHttpOk(url: String, timeoutMs: Long = 3000): Boolean {
        return try {
            // A new client is built on each call; execute() blocks the calling thread until a
            // response arrives or a timeout elapses.
            val client = OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()

            val req = Request.Builder()
                .url(url)
                .get()
                .header("Range", "bytes=0-0")
                .build()
            val response = client.newCall(req).execute()
            // isSuccessful covers 2xx, and 3xx codes are also treated as reachable. The response is
            // closed once its code is read.
            response.use { it.isSuccessful || it.code in 300..399 }
        } catch (e: Exception) {
            Log.e("NET_CHECK", "checkHttp failed", e)
            AppLog.e("checkHttpOk","校验访问https://www.youtube.com::失败",e)
            false
        }
    }


    fun extractURL(inputString: String): String {
        val pattern: Pattern = Pattern.compile("###(https?://\\S+?)###")
        val matcher: Matcher = pattern.matcher(inputString)

        return if (matcher.find()) {
            matcher.group(1)
        } else {
            ""
        }
    }


    // 生成 [start, end) 之间的随机整数
    fun generateRandomTwoDigitNumber(start:Int ,end:Int): Int {
        // Throws IllegalArgumentException when start is not less than end.
        return Random.nextInt(start, end)
    }


    fun getDomainNameFromString(log: String): String? {
        // 正则表达式匹配以 -->  开头并且属于域名格式
        val regex = """-->\s*([a-zA-Z0-9.-]+)\.([a-zA-Z]{2,6})""".toRegex()
        val matchResult = regex.find(log)

        return matchResult?.value?.substringAfter("--> ")
            ?.substringBefore(":")  // 获取第一个匹配的内容并分割，只保留域名部分
    }





    /**
     * 判断 VPN 是否已经开启
     */
    fun isVpnActive(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Scans every known network, not only the active one, and skips networks without
        // capabilities.
        val networks = cm.allNetworks
        for (network in networks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true
            }
        }
        return false
    }

    fun getEquipmentModel():String {
        val sb = StringBuilder()

        sb.append("androidVersion:").append(Build.VERSION.RELEASE) // Android 版本号（如 13, 14）
        sb.append(",sdkInt:").append(Build.VERSION.SDK_INT) // SDK 版本号（如 33）
        sb.append(",manufacturer:").append(Build.MANUFACTURER) // 设备制造商
        sb.append(",model:").append(Build.MODEL) // 机型
        sb.append(",brand:").append(Build.BRAND) // 品牌
        sb.append(",device:").append(Build.DEVICE)
        sb.append(",hardware:").append(Build.HARDWARE)

        return sb.toString()
    }

    /**
     * Set the layout margin
     *
     * @param v Target views
     * @param left left
     * @param top top
     * @param right right
     * @param bottom bottom
     */
    fun setLayoutMargins(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        // Leaves the view unchanged when its layout params lack margins; requestLayout makes the
        // new margins take effect.
        if (v.layoutParams is ViewGroup.MarginLayoutParams) {
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            lp.setMargins(left, top, right, bottom)
            v.requestLayout()
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // INTERNET means the network is meant to reach the internet; it does not prove a server
        // answers, which checkHttpOk tests.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Verify that mobile phone numbers
     */
    fun isPhoneNumber(phone: String): Boolean {
        if (TextUtils.isEmpty(phone)) {
            return false
        }

        // Checks only the leading "1" and the length, so "13800000000" passes and the 10-character
        // "1380000000" does not.
        return phone.startsWith("1") && phone.length == 11
    }

    fun getStatusBarHeight(activity: Activity) : Int {
        var result = 0
        // 获取状态栏高度的资源id
        val resourceId: Int =
            activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = activity.resources.getDimensionPixelSize(resourceId)
        }
        Log.i("getStatusBarHeight", "$result")
        return result
    }

    @SuppressLint("HardwareIds")
    fun getUniqueID(context: Context): String {
        return try {
            // Creates a MediaDrm for the scheme named by this fixed UUID and reads its device
            // unique ID bytes.
            val wideVineUuid = UUID(-1301668207276963122L, -6645017420763422227L)
            val wvDrm = MediaDrm(wideVineUuid)
            val wideVineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            wvDrm.release()
            // Arrays.toString renders the bytes as text like "[12, -3, ...]", which is hashed and
            // cut to 8 hex characters, the same length getShortDeviceId returns.
            md5Hex(Arrays.toString(wideVineId)).substring(0, 8)
        } catch (e: Exception) {
            // An unsupported scheme or any other failure falls back to the settings-based ID.
            getShortDeviceId(context)
        }
    }

    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * 判断是否安装了某个 App
     *
     * @param context 上下文
     * @param packageName 包名
     * @return true=已安装；false=未安装
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Regular verification of whether the mailbox
     */
    fun isEmail(email: String): Boolean {
        if (TextUtils.isEmpty(email)) return false
        return Regex("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]+").matches(email)
    }

    fun isHarmonyOs(): Boolean {
        return try {
            // Looks up the class and its getOsBrand by reflection; any Throwable, including the
            // class being absent, gives false.
            val c = Class.forName("com.huawei.system.BuildEx")
            val osBrand = c.getMethod("getOsBrand").invoke(c)
            "Harmony".equals(osBrand?.toString(), ignoreCase = true)
        } catch (e: Throwable) {
            false
        }
    }
}
