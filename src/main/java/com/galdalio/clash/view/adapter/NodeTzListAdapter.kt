/*
 * Binds ClashNodebBean items for BaseQuickAdapter with the same selection handling as
 * NodeListAdapter, but labels rows by position and shows a signal icon instead of a flag. Row 0 is
 * handled apart from the rest: it shows item.name and hides the icon. Every later row shows a
 * numbered label and an icon chosen from item.delay.
 */
package com.galdalio.clash.view.adapter

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.entity.ClashNodebBean

class NodeTzListAdapter(layoutResId: Int) : BaseQuickAdapter<ClashNodebBean, BaseViewHolder>(
    layoutResId
), LoadMoreModule {
    var selectedPosition = 0
    var index = 1
    @SuppressLint("SetTextI18n")
    override fun convert(holder: BaseViewHolder, item: ClashNodebBean) {
        val rlItem = holder.getView<ConstraintLayout>(R.id.rl_node_list_item)
        val ivCheckImg = holder.getView<AppCompatImageView>(R.id.mrb_node_checked)
        // Both views get an explicit state in each branch, so recycled rows lose an old highlight.
        if (holder.layoutPosition == selectedPosition) {
            rlItem.isSelected = true
            ivCheckImg.isSelected = true
        } else {
            rlItem.isSelected = false
            ivCheckImg.isSelected = false
        }

        val nodeName = holder.getView<TextView>(R.id.node_list_item_tv_node_name)
        if (holder.layoutPosition == 0) {
            nodeName.text = item.name
        }else{
            // Later rows ignore item.name and use a fixed prefix plus the one-based position, so
            // layout position 2 shows the prefix followed by 3.
            nodeName.text = "线路" + (holder.layoutPosition + 1)
        }

        val ivWifi = holder.getView<ImageView>(R.id.ivWifi)
        // Row 0 never shows the signal icon. Other rows pick an icon from item.delay, which is left
        // as it is: 65535 or more gives ic_wifi_generally, any other positive value gives
        // ic_wifi_powerful, and 0 or below gives ic_wifi_week.
        if (holder.layoutPosition == 0) {
            ivWifi.visibility = View.GONE
        } else {
            // Visibility is reset here because a holder recycled from row 0 arrives with the icon
            // set to GONE.
            ivWifi.visibility = View.VISIBLE
            if (item.delay > 0) {
                if (item.delay >= 65535) {
                    ivWifi.setImageResource(R.drawable.ic_wifi_generally)
                } else {
                    ivWifi.setImageResource(R.drawable.ic_wifi_powerful)
                }
            } else {
                ivWifi.setImageResource(R.drawable.ic_wifi_week)
            }
        }
        index += 1
    }
}
