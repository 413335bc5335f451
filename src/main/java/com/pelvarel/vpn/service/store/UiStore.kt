package com.pelvarel.vpn.service.store

import android.content.Context
import com.pelvarel.vpn.core.model.ProxySort

/** Display settings of the app's VPN screens, kept in the "ui" preferences file. */
class UiStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ui", Context.MODE_PRIVATE)

    /**
     * A missing or unknown name reads as Default instead of throwing.
     */
    var proxySort: ProxySort
        get() = prefs.getString("proxy_sort", null)
            ?.let { name -> ProxySort.values().firstOrNull { it.name == name } }
            ?: ProxySort.Default
        set(value) = prefs.edit().putString("proxy_sort", value.name).apply()
}
