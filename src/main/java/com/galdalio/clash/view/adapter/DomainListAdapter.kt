/*
 * Binds domain entries into a load-more list, showing each address with its middle labels starred
 * and marking the one row whose position equals selectedPosition. convert reads the stored
 * "first_host" value from MMKV to tag the matching address, and the two masking helpers produce
 * the displayed text.
 */
package com.galdalio.clash.view.adapter

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.radiobutton.MaterialRadioButton
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.entity.DomainItemBean

class DomainListAdapter(layoutResId: Int): BaseQuickAdapter<DomainItemBean,
            BaseViewHolder>(layoutResId, null),LoadMoreModule {

    /**
     * Position of the row whose radio button is checked; -1 matches no row because layout
     * positions start at 0. convert reads it only while binding, so a change shows after rows are
     * rebound.
     */
    var selectedPosition=-1
    var addressIndex = 1


    // 中间部分加星号，保留两侧字符
    fun maskMiddle(text: String): String {
        return if (text.length > 2) {
            val first = text.first()
            val last = text.last()
            first + "*".repeat(text.length - 2) + last
        } else {
            "*".repeat(text.length)
        }
    }

    // 处理域名，保留首尾两部分，中间部分加密
    fun maskDomain(address: String): String {
        val parts = address.split(".")
        // 域名至少有三个部分时才处理
        if (parts.size > 2) {
            val maskedParts = parts.mapIndexed { index, part ->
                // 除了首尾两个部分，其它部分都加密
                if (index == 0 || index == parts.size - 1) part else maskMiddle(part)
            }
            return maskedParts.joinToString(".")
        }
        // 如果域名部分不超过 2 个，直接返回原域名
        return address
    }

    override fun convert(holder: BaseViewHolder, item: DomainItemBean) {
        val selectTv=holder.getView<TextView>(R.id.domain_selected_tv)
        val checked=holder.getView<MaterialRadioButton>(R.id.domain_item_checked)
        // Both branches set the button and the label, because a recycled holder may still show the
        // previous row's state; INVISIBLE keeps the label's space in the layout.
        if(holder.layoutPosition==selectedPosition){
            checked.isChecked=true
            selectTv.visibility= View.VISIBLE
        }else{
            checked.isChecked=false
            selectTv.visibility= View.INVISIBLE
        }
        val nameTv = holder.getView<TextView>(R.id.domain_list_item_tv_address_name)
        if(!TextUtils.isEmpty(item.address)){
            val mmkv = MMKV.defaultMMKV()
            val url = mmkv.decodeString("first_host", "")

            val name = item.address.replace("https://", "").let(::maskDomain)
            val value = if(item.address == url){
                "$name (推荐)"
            } else name
            nameTv.text = value

        }

        addressIndex++
    }
}
