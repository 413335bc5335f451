/*
 * Shows a full-width dialog that the user cannot cancel, with a title, a list view, and try and
 * cancel buttons that forward to OnTryButtonListener. Construction ends in loadHostConfig, which
 * reads the stored current host and host set from the default MMKV instance.
 * setOnTryButtonListener must run before either button is tapped, since onTryListener is lateinit.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import java.util.HashSet
import java.util.LinkedHashSet

open class DialogAutoDoMainChoose : RxDialog {
    lateinit var but_try: TextView
    lateinit var but_cancel: TextView
    lateinit var titleView: TextView
    lateinit var domainRecyclerView: RecyclerView
    lateinit var onTryListener: OnTryButtonListener
    lateinit var onDomainListItemListener: OnListItemListener
    /**
     * Starts empty; LinkedHashSet keeps insertion order, but the declared type is a read-only Set,
     * so changing it means assigning a new set.
     */
    var domainFinishSet: Set<String> = LinkedHashSet()

    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId) {
        initView()
    }

    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context!!,
        cancelable,
        cancelListener
    ) {
        initView()
    }

    constructor(context: Context?) : super(context!!) {
        initView()
    }

    constructor(context: Activity?) : super(context!!) {
        initView()

    }

    /**
     * Passes context on without the non-null assertion that the other constructors use.
     */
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
            onTryListener.tryButton()
        }
        but_cancel.setOnClickListener { onTryListener.cancel() }

        setContentView(view)
        setCancelable(false)

        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Runs on every construction, so MMKV must already be initialized in the process before
        // this dialog is built.
        loadHostConfig()
    }

    // 加载原本存在的自寻址的
    fun loadHostConfig() {
        val mmkv = MMKV.defaultMMKV()
        // Falls back to a fixed default address when no "current_host" entry exists.
        val currentHost = mmkv.decodeString("current_host", "https://backend.example/")

        // 获取存储的Set<String>值
        val storedDomainSet = mmkv.decodeStringSet("router_host", HashSet())

    }


    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        this.onTryListener = listener
    }

    interface OnTryButtonListener {
        fun tryButton()
        fun cancel()
    }

    interface OnListItemListener {
        fun listItemClick()
    }
}
