/*
 * Binds each Grade to a recharge option row showing its day count, total amount and monthly price,
 * and highlights the one row whose layout position equals selectorPosition.
 */
package com.galdalio.clash.fragment.recharge.adapter

import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.Grade

class RechargeListAdapter constructor(layoutId:Int)
    : BaseQuickAdapter<Grade, BaseViewHolder>(layoutId,null){

    /**
     * -1 matches no position, so no row is highlighted; a new value only takes effect on rows that
     * are bound again.
     */
    var selectorPosition = -1

    override fun convert(holder: BaseViewHolder, item: Grade) {
        val view = holder.getView<RelativeLayout>(R.id.rl_item_layout)
        val childView = holder.getView<RelativeLayout>(R.id.rl_recharge_item)
        val totalTime = holder.getView<TextView>(R.id.tv_total_time)
        val totalAmount = holder.getView<TextView>(R.id.tv_total_amount)
        val amountPer = holder.getView<TextView>(R.id.tv_amount_per)
        val layoutPosition = holder.layoutPosition
        // Both branches set the state, so a recycled holder never keeps an earlier highlight.
        if (layoutPosition == selectorPosition){
            childView.isSelected = true
            amountPer.isSelected = true
        }else{
            childView.isSelected = false
            amountPer.isSelected = false
        }
        // For example, days of 30 shows "30天VIP".
        totalTime.text = "${ item.days }天VIP"
        totalAmount.text = item.amount.toString()
        amountPer.text = "CYN${item.monthlyAmount}/月"
    }
}
