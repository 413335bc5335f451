package com.galdalio.clash.net.http

import android.os.Environment
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.listener.DownLoadListener
import com.tencent.mmkv.MMKV
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit clients of the backend. Every request of every client goes through one
 * OkHttpClient whose interceptor applies the backend setting (see [backendOverride]).
 */
class NetService private constructor() {

    /**
     * All Retrofit instances and downloadFile share this one client, so the interceptor and
     * timeouts apply to every request.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain ->
            val request = chain.request()
            // Read on each request, so a change to backendOverride takes effect on the next call
            // without rebuilding any client.
            val target = backendTarget()
            // With no setting, or one toHttpUrlOrNull cannot parse, the request is left unchanged.
            if (target == null) {
                chain.proceed(request)
            } else {
                val from = request.url
                val url = from.newBuilder()
                    .scheme(target.scheme).host(target.host).port(target.port).build()
                // header() replaces any X-Backend-Host already set. It gets the origin the request
                // named, with the port only when it is not the default, such as :8443.
                chain.proceed(
                    request.newBuilder().url(url)
                        .header(HEADER_BACKEND_HOST, origin(from))
                        .build()
                )
            }
        })
        .build()

    /** Client on the current backend host; String methods return the raw body. */
    fun <T> createHttps(service: Class<T>): T = retrofit(getCurrentUrl()).create(service)

    /** Same host as createHttps, for the calls whose String bodies are AES text. */
    fun <T> createHttpsEncodeStr(service: Class<T>): T = retrofit(getCurrentUrl()).create(service)

    /** Client on a fixed base URL (host lists, support and register pages). */
    fun createFreeBaseUrl(baseUrl: String): HttpApi = retrofit(baseUrl).create(HttpApi::class.java)

    /**
     * Downloads url into the app's download folder on a worker thread, reporting progress in
     * percent (when the length is known), then the file path, or an error text.
     */
    fun downloadFile(url: String, listener: DownLoadListener) {
        Thread {
            try {
                val request = Request.Builder().url(url).build()
                client.newCall(request).execute().use { response ->
                    val body = response.body
                    // A non-2xx answer reports "HTTP <code>" and writes no file.
                    if (!response.isSuccessful || body == null) {
                        listener.error("HTTP ${response.code}")
                        return@use
                    }
                    val dir = downloadDir()
                    dir.mkdirs()
                    // The name is the last path segment without its query, so .../app.apk?t=1
                    // gives app.apk, and an empty name becomes update.apk. FileOutputStream
                    // overwrites an existing file of that name.
                    val name = url.substringAfterLast('/').substringBefore('?')
                        .ifEmpty { "update.apk" }
                    val file = File(dir, name)
                    // contentLength is -1 when unknown; then no progress is reported, only finish.
                    val total = body.contentLength()
                    var done = 0L
                    var lastPercent = -1
                    body.byteStream().use { input ->
                        FileOutputStream(file).use { output ->
                            val buf = ByteArray(8192)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                done += n
                                if (total > 0) {
                                    // Computed in Long before toInt, so large files cannot
                                    // overflow: 50 MB done of 200 MB gives 25.
                                    val percent = (done * 100 / total).toInt()
                                    // Only changed values are reported, so the listener gets at
                                    // most 101 calls regardless of how many reads there are.
                                    if (percent != lastPercent) {
                                        lastPercent = percent
                                        listener.loading(percent)
                                    }
                                }
                            }
                        }
                    }
                    // Runs on the worker thread after both streams are closed.
                    listener.finish(file.absolutePath)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener.error(e.message ?: e.toString())
            }
        }.start()
    }

    private fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        .client(client)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private fun downloadDir(): File {
        // Throws if called before MainApplication.onCreate has set app.
        val app = MainApplication.app!!
        // getExternalFilesDir returns null when shared storage is unavailable; files then go to
        // filesDir/download.
        return app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(app.filesDir, "download")
    }

    companion object {
        /** Backend used until a host list or the user picks one. */
        const val DEFAULT_HOST = "https://api.service-host.example/"

        /** System property read when [backendOverride] is not set. */
        const val BACKEND_PROPERTY = "galdalio.backend"

        /** Header that carries the scheme://host[:port] a request named before the backend setting. */
        const val HEADER_BACKEND_HOST = "X-Backend-Host"

        /**
         * The backend setting: a base such as "http://127.0.0.1:8080". When set (here or through
         * the system property galdalio.backend), every request of every client keeps its path and
         * query but goes to this scheme, host and port. The hosts the code names stay as they are.
         */
        @JvmStatic
        @Volatile
        var backendOverride: String? = null

        /**
         * Built on first use. lazy's default mode is synchronized, so only one instance is ever
         * created.
         */
        private val instance by lazy { NetService() }

        /**
         * JvmName keeps this getter from clashing with getInstances() on the JVM; both return the
         * same instance.
         */
        @get:JvmName("instancesProp")
        val instances: NetService
            get() = instance

        @JvmStatic
        fun getInstances(): NetService = instance

        /** The backend host in use: current_host, else the first listed host, else the default. */
        @JvmStatic
        fun getCurrentUrl(): String {
            val mmkv = MMKV.defaultMMKV()
            // current_host wins over first_host, and stored values that are empty are skipped.
            val current = mmkv.decodeString("current_host", "")
            if (!current.isNullOrEmpty()) return current
            val first = mmkv.decodeString("first_host", "")
            if (!first.isNullOrEmpty()) return first
            return DEFAULT_HOST
        }

        /** scheme://host, with :port only when it is not the scheme's default. */
        private fun origin(url: HttpUrl): String =
            if (url.port == HttpUrl.defaultPort(url.scheme)) "${url.scheme}://${url.host}"
            else "${url.scheme}://${url.host}:${url.port}"

        /**
         * backendOverride takes precedence over the system property, which is consulted only while
         * the override is null.
         */
        private fun backendTarget(): HttpUrl? =
            (backendOverride ?: System.getProperty(BACKEND_PROPERTY))?.toHttpUrlOrNull()
    }
}
