package com.galdalio.clash.act

import android.util.Log
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.listener.AsyncCallback

/**
 * Host list look-up: the three sources are tried in turn (getHost, then getHostByAWS, then
 * getHostByGithub); the first that succeeds stores the list. The callback gets true then, or
 * false when all three failed, and may run off the main thread.
 */
class SplashHelper(@JvmField val viewModel: PublicViewMode) {

    fun getHostWithFallback(callback: (Boolean) -> Unit) {
        // Each next lambda runs only from err(), so the sources are tried one after another and
        // never two at once.
        viewModel.getHost(HostStep("getHost", callback) {
            viewModel.getHostByAWS(HostStep("getHostByAWS", callback) {
                viewModel.getHostByGithub(HostStep("getHostByGithub", callback) {
                    // Reached only after all three sources reported err().
                    callback(false)
                })
            })
        })
    }

    /**
     * One source of the chain: success ends it, failure starts the next step.
     */
    internal class HostStep(
        private val name: String,
        private val callback: (Boolean) -> Unit,
        private val next: () -> Unit
    ) : AsyncCallback {
        override fun suc() {
            Log.i("SplashHelper", "$name method success")
            callback(true)
        }

        override fun err() {
            Log.e("SplashHelper", "$name method failed")
            // No callback here; the last step's next() is the one that reports false.
            next()
        }
    }
}
