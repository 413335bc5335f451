/*
 * Lists groups of pay channel entities, one row per map entry in the order of the map's values,
 * and each row can show icons for pay type 1 and pay type 2. Callers supply the groups and the
 * context used for inflation through setPayChannels, and a click receiver through setListener.
 * Tapping an icon looks up the first entity in that row's list with the matching pay type and
 * passes it to the listener.
 */
package com.galdalio.clash.fragment.recharge.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.entity.RechargeModelEntity

class RechargeModelAdapter : RecyclerView.Adapter<RechargeModelAdapter.RMViewHolder>() {
    /**
     * Must be set through setPayChannels before the list is laid out, or getItemCount throws
     * on the uninitialized property.
     */
    private lateinit var payMap: Map<Int, List<RechargeModelEntity>>
    private var context: Context? = null
    /**
     * Optional; while it is null, icon taps do nothing.
     */
    private var listener: RechargeModelClickListener? = null

    override fun getItemCount(): Int = payMap.size

    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    override fun onBindViewHolder(holder: RMViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val payGroups = payMap.values
        // Rows are picked by position within the values, so the map's Int keys are never read.
        val valueList = payGroups.elementAt(position)
        // Each entity overwrites the title, so the last entity's channel is shown; an icon shows
        // only when the row has that pay type, also in a recycled holder.
        holder.aliIcon.visibility = View.GONE
        holder.wcIcon.visibility = View.GONE
        for (rcEntity in valueList) {
            holder.titleTv.text = rcEntity.payChannel
            if (rcEntity.payType == 1) {
                holder.aliIcon.visibility = View.VISIBLE
            } else if (rcEntity.payType == 2) {
                holder.wcIcon.visibility = View.VISIBLE
            }
        }
        // Click handlers are attached again on every bind, so a recycled holder always reports the
        // list of the row it now shows.
        holder.aliIcon.setOnClickListener { view -> onAliPayClick(valueList,this, view) }
        holder.wcIcon.setOnClickListener { view -> onWechatPayClick(valueList,this, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RMViewHolder {
        // Inflates with the context from setPayChannels rather than the parent's.
        val v = LayoutInflater.from(context).inflate(
            R.layout.pay_model_item_item_layout,
            parent,
            false
        )
        return RMViewHolder(v)
    }


    inner class RMViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTv: TextView = itemView.findViewById(R.id.KJPay)
        val aliIcon: AppCompatImageView = itemView.findViewById(R.id.ivQuickPayment)
        val wcIcon: AppCompatImageView = itemView.findViewById(R.id.ivQPWechatPay)
    }

    fun setListener(listener: RechargeModelClickListener?){
        this.listener = listener
    }

    /**
     * Replaces the groups and context without notifying the adapter, so rows that are already laid
     * out change only after the caller refreshes them.
     */
    fun setPayChannels(payChannels: Map<Int, List<RechargeModelEntity>>, context: Context) {
        payMap = payChannels
        this.context = context
    }

    interface RechargeModelClickListener{
        /**
         * The argument is nullable because the lookup by pay type may find no entity.
         */
        fun onItemClick(rcEntity:RechargeModelEntity?)
    }

    private fun onAliPayClick(mPayTypeList: List<RechargeModelEntity>, adapter: RechargeModelAdapter, view: View) {
        // find returns the earliest match, so if a list holds two type-1 entities, only the first
        // one is reported.
        val rcEntity = mPayTypeList.find { it.payType == 1 }
        adapter.listener?.onItemClick(rcEntity)
    }

    private fun onWechatPayClick(mPayTypeList: List<RechargeModelEntity>, adapter: RechargeModelAdapter, view: View) {
        // Uses the same lookup as the Alipay handler, but matches pay type 2.
        val rcEntity = mPayTypeList.find { it.payType == 2 }
        adapter.listener?.onItemClick(rcEntity)
    }
}
