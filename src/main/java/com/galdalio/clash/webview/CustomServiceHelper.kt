/*
 * Fetches a service host string by trying three fetch functions in a fixed order and passing the
 * first success on to the caller. getHostWithFallback hands the three view-model fetchers to
 * tryMultipleSources. That method calls the first fetcher with a callback whose failure action is
 * a CustomServiceNetStep. That step's failure action is a CustomServiceS3Step, and the S3 step's
 * failure action is an EmptyResultDeliverer. Each fetch therefore starts only after the previous
 * one reports err(), and if all three fail the caller receives an empty string.
 */
package com.galdalio.clash.webview

import android.util.Log
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.listener.AsyncBodyCallback

/**
 * 客服地址获取辅助类
 */
class CustomServiceHelper(@JvmField val viewModel: PublicViewMode) {

    /**
     * 创建带有成功/失败回调的AsyncBodyCallback
     */
    fun createCallback(
        successLog: String,
        errorLog: String,
        callback: (String) -> Unit,
        onFailure: () -> Unit
    ): AsyncBodyCallback {
        // suc() passes any body straight to the caller, so a source that returns an empty body
        // still ends the chain as a success.
        return object : AsyncBodyCallback {
            override fun err() {
                Log.e("data", errorLog)
                onFailure()
            }

            override suspend fun suc(str: String) {
                Log.e("data", successLog)
                callback(str)
            }
        }
    }

    /**
     * 按顺序尝试多个数据源，直到成功
     */
    fun tryMultipleSources(
        first: (AsyncBodyCallback) -> Unit,
        second: (AsyncBodyCallback) -> Unit,
        third: (AsyncBodyCallback) -> Unit,
        callback: (String) -> Unit
    ) {
        // 创建一个失败回调，继续尝试下一个数据源
        first(
            createCallback(
                "getLocalHost method success",
                "getLocalHost method failed",
                callback,
                CustomServiceNetStep(second, this, callback, third) // 继续尝试客服Net
            )
        )
    }

    /**
     * 获取可用的服务器地址
     */
    fun getHostWithFallback(callback: (String) -> Unit) {
        // Lambdas are passed instead of results, so the second and third view-model calls happen
        // only after every earlier source has failed.
        tryMultipleSources(
            { viewModel.getLocalHost(it) },  // 首先尝试getLocalHost
            { viewModel.getCustomServiceNet(it) },  // 然后尝试getCustomServiceNet
            { viewModel.getCustomServiceNetS3(it) },  // 最后尝试getCustomServiceNetS3
            callback
        )
    }

    /**
     * 尝试获取客服Net数据的步骤类
     */
    internal class CustomServiceNetStep(
        private val fetchNet: (AsyncBodyCallback) -> Unit,
        private val helper: CustomServiceHelper,
        private val onSuccess: (String) -> Unit,
        private val nextStep: (AsyncBodyCallback) -> Unit
    ) : () -> Unit {

        /**
         * Implementing () -> Unit lets this step serve as createCallback's onFailure; invoking it
         * starts the second fetch and carries nextStep forward as the third.
         */
        override fun invoke() {
            fetchCustomServiceNet()
        }

        private fun fetchCustomServiceNet() {
            fetchNet(
                helper.createCallback(
                    "getCustomServiceNet method success",
                    "getCustomServiceNet method failed",
                    onSuccess,
                    CustomServiceS3Step(nextStep, helper, onSuccess)
                )
            )
        }
    }

    /**
     * 尝试获取客服S3数据的步骤类
     */
    internal class CustomServiceS3Step(
        private val fetchS3: (AsyncBodyCallback) -> Unit,
        private val helper: CustomServiceHelper,
        private val onSuccess: (String) -> Unit
    ) : () -> Unit {

        /**
         * This is the last real source; its failure action delivers the empty result, so no
         * further fetch follows.
         */
        override fun invoke() {
            fetchCustomServiceS3()
        }

        private fun fetchCustomServiceS3() {
            fetchS3(
                helper.createCallback(
                    "getCustomServiceNetS3 method success",
                    "getCustomServiceNetS3 methods failed",
                    onSuccess,
                    EmptyResultDeliverer(onSuccess)
                )
            )
        }
    }

    /**
     * 最终的空结果处理类
     */
    internal class EmptyResultDeliverer(private val onSuccess: (String) -> Unit) : () -> Unit {
        override fun invoke() {
            deliverEmptyResult()
        }

        private fun deliverEmptyResult() {
            // An empty string is the only signal that every source failed, and the web view checks
            // for it before loading.
            onSuccess("")
        }
    }
}
