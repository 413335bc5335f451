/*
 * Shows a full-width, non-cancelable dialog that lists the domain addresses stored in the MMKV
 * string set "router_host" and lets the user pick one. Each constructor calls initView, which
 * wires the buttons, attaches domainListAdapter to the list and loads the saved addresses,
 * preselecting the one stored under "current_host". Tapping a row stores its address as the
 * current host and rewrites the host of NewMainActivity.subUrl, also saving it as
 * "PROFILE_SUB_URL". The try and cancel buttons only forward to onTryListener, which must be set
 * through setOnTryButtonListener before either button is tapped.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.entity.DomainItemBean
import com.galdalio.clash.view.adapter.DomainListAdapter

open class DialogDoMainChoose : RxDialog {
    
    lateinit var titleView: TextView
        private set
    lateinit var but_try: TextView
        private set
    lateinit var but_cancel: TextView
        private set
    lateinit var domainRecyclerView: RecyclerView
        private set
    
    /**
     * This is lateinit, so a button tap before setOnTryButtonListener throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onTryListener: OnTryButtonListener
    
    var domainListAdapter: DomainListAdapter = DomainListAdapter(R.layout.domain_list_item_layout)

    private fun onDomainItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

        val item = adapter.getItem(position) as DomainItemBean
        val infoUrl = item.address

        if (!TextUtils.isEmpty(infoUrl)) {
            // The host is stored before the highlight toggles, so a tap that clears the highlight
            // still makes this address the current host.
            MMKV.defaultMMKV().encode("current_host", infoUrl)
            
            // 更新订阅地址 - 使用 NewMainActivity 中的伴生对象
            if (!TextUtils.isEmpty(NewMainActivity.subUrl)) {
                // Only a non-empty subscription address is rewritten, and the in-memory copy and
                // the saved copy are updated together.
                val originalUrl = NewMainActivity.subUrl!!
                val newSubUrl = replaceHost(originalUrl, infoUrl)
                NewMainActivity.subUrl = newSubUrl
                MMKV.defaultMMKV().encode("PROFILE_SUB_URL", newSubUrl)
            }
        }

        // The old row is refreshed before selectedPosition changes so that it redraws without its
        // highlight. Tapping the selected row again gives -1: with row 2 selected, tapping 2 gives
        // -1 and tapping 4 gives 4.
        domainListAdapter.notifyItemChanged(domainListAdapter.selectedPosition)
        domainListAdapter.selectedPosition = if (domainListAdapter.selectedPosition == position) -1 else position
        domainListAdapter.notifyItemChanged(position)
    }

    /**
     * The Context? constructors fail with NullPointerException on null at !!, while the
     * alpha/gravity constructor passes context on unchecked.
     */
    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId) {
        initView()
    }

    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context!!, cancelable, cancelListener) {
        initView()
    }

    constructor(context: Context?) : super(context!!) {
        initView()
    }

    constructor(context: Activity?) : super(context!!) {
        initView()
    }

    constructor(context: Context?, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initView()
    }

    private fun initView() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_domain_choose, null)
        titleView = view.findViewById(R.id.tv_title)
        but_try = view.findViewById(R.id.but_try)
        but_cancel = view.findViewById(R.id.but_cancel)
        domainRecyclerView = view.findViewById(R.id.domian_list)

        but_try.setOnClickListener {
            onTryButtonClick(it)
        }

        but_cancel.setOnClickListener {
            onCancelButtonClick(it)
        }

        initRecyclerView()

        setContentView(view)

        // 设置对话框不可关闭
        setCancelable(false)

        // 设置对话框宽度为全屏
        window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.WRAP_CONTENT
        )

        // If MMKV returns a null set, domainItems stays null and updateDomainList changes nothing;
        // an empty set yields an empty list.
        var domainItems: MutableList<DomainItemBean>?  = null
        val domainString = MMKV.defaultMMKV().decodeStringSet("router_host", emptySet())
        if (null !=  domainString){
                domainItems = mutableListOf()
            for (address in  domainString){
                domainItems.add(DomainItemBean(address!!))
            }

        }

        updateDomainList(domainItems)
    }

    private fun onTryButtonClick(view: View) {
        onTryListener.tryButton()
    }

    private fun onCancelButtonClick(view: View) {
        onTryListener.cancel()
    }

    interface OnTryButtonListener {
        fun tryButton()
        fun cancel()
    }

   fun replaceHost(originalUrl: String, newUrl: String): String {
        val pattern = Regex("https://[^/]+/")
        return pattern.replace(originalUrl, "$newUrl/")
    }

    open interface OnListItemListener {
        fun listItemClick()
    }

    fun initRecyclerView() {
        domainRecyclerView.layoutManager = LinearLayoutManager(context)
        domainRecyclerView.adapter = domainListAdapter

        domainListAdapter.setOnItemClickListener { adapter, view, position ->
            onDomainItemClick(adapter, view, position)
        }
    }

    fun updateDomainList(nodes: MutableList<DomainItemBean>?) {
        if (nodes != null) {
            domainListAdapter.setNewInstance(nodes)

            // 获取缓存中的域名并找到对应位置
            val currentHost = MMKV.defaultMMKV().decodeString("current_host", "")
            // The loop does not stop at the first match, so with duplicates the last matching
            // index wins. With no match, selectedPosition keeps its earlier value.
            nodes.forEachIndexed { index, item ->
                if (item.address == currentHost) {
                    domainListAdapter.selectedPosition = index
                }
            }

            domainListAdapter.notifyDataSetChanged()
        }
    }

    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        onTryListener = listener
    }
}
