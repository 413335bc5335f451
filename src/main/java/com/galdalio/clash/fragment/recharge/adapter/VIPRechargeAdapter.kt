/*
 * Shows the recharge grades of a RechargeInfo as selectable rows. Each row shows the grade's
 * price, a duration label, the average price per day over paid plus gift days, and, when gift days
 * exist, a badge with their total. setRechargeInfo must run before the RecyclerView asks for the
 * count or creates holders, because the data is lateinit and the context is needed for inflation
 * and strings. The adapter holds which row is selected: a click reports that row's grade to the
 * listener, records it and rebinds every row, while binding row 0 as the selected row also reports
 * it without any click.
 */
package com.galdalio.clash.fragment.recharge.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.RechargeInfo

class VIPRechargeAdapter : RecyclerView.Adapter<VIPRechargeAdapter.VIPRechargeViewHolder>() {
    /**
     * Starts at 0, so the first row shows as selected before any click; setRechargeInfo does not
     * reset it.
     */
    private var selectedPosition: Int = 0
    /**
     * Read by getItemCount, so calling that before setRechargeInfo throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rechargeInfo: RechargeInfo
    private var listener: VIPRechargeItemClickListener? = null // 声明回调接口
    /**
     * Null until setRechargeInfo; every context!! in binding throws a NullPointerException before
     * then.
     */
    private var context: Context? = null

    interface VIPRechargeItemClickListener {
        /**
         * Receives the grade at the tapped or default-selected row; it is nullable because it is
         * read with getOrNull.
         */
        fun onItemClick(grade: Grade?)
    }

    inner class VIPRechargeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The views are looked up once per holder and then reused each time the holder is rebound
         * to another position.
         */
        val rechargeItemRl: ConstraintLayout = itemView.findViewById(R.id.rl_recharge_item)
        val tvDayTxt: TextView = itemView.findViewById(R.id.tvDayTxt)
        val tvDayAverage : TextView = itemView.findViewById(R.id.tvDayAverage)
        val tvDiscount : TextView = itemView.findViewById(R.id.tvDiscount)
        val clRandomlySend : ConstraintLayout = itemView.findViewById(R.id.clRandomlySend)
        val tvRandomlySend : TextView = itemView.findViewById(R.id.tvRandomlySend)
        val cyn : TextView = itemView.findViewById(R.id.cyn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VIPRechargeViewHolder {
        // With attachToRoot false, the RecyclerView attaches the row itself, and the parent only
        // supplies layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.vip_recharge_list_item_layout, parent, false)
        return VIPRechargeViewHolder(view)
    }

    /**
     * A null grade list yields zero rows, so onBindViewHolder is not called for any position.
     */
    override fun getItemCount(): Int =  rechargeInfo.grade?.size ?: 0

    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    override fun onBindViewHolder(holder: VIPRechargeViewHolder, @SuppressLint("RecyclerView") position: Int) {
        if (rechargeInfo.grade == null) return
        // The Yuan string holds a "$" slot that other lines fill with a per-day price. Here the
        // slot is removed, so only the unit text follows the raw amount.
        holder.tvDiscount.text = context!!.resources.getString(R.string.laPay) + rechargeInfo.grade!![position].amount + context!!.resources.getString(R.string.Yuan).replace("$","")
        holder. cyn.text = context!!.resources.getString(R.string.everyDay)
        // Shown again below only when this grade has gift days.
        holder.clRandomlySend.visibility = View.GONE
        // With no days, nothing below runs, so this row gets no price, selection state or click
        // listener; what a recycled holder showed for another grade is cleared.
        if(rechargeInfo.grade!![position].days == null) {
            holder.tvDayTxt.text = ""
            holder.tvDayAverage.text = ""
            holder.rechargeItemRl.isSelected = false
            holder.rechargeItemRl.setOnClickListener(null)
            return
        } else {
            // Total bonus days: per-grade gift days plus first-pay and non-first-pay gift days
            val giftDaySum = (rechargeInfo.grade?.getOrNull(position)?.giftDay ?: 0) +
                    (rechargeInfo.firstPayGiftDay?.toInt() ?: 0) +
                    (rechargeInfo.notFirstPayGiftDay?.toInt() ?: 0)
            // Durations of 30, 90, 180 and 365 days use fixed labels, and any other value is shown
            // as the number followed by the day string. Example: amount 30, days 30 and gift days
            // 5+3+2 give totalDays 40, so the text reads 0.75.
            when(rechargeInfo.grade?.getOrNull(position)?.days) {
                30 -> {
                    holder.tvDayTxt.text = context!!.resources.getString(R.string.price30)
                    if(rechargeInfo.grade?.getOrNull(position)?.amount != null) {
                        val amount = rechargeInfo.grade?.getOrNull(position)?.amount!!.toDouble()
                        val totalDays = giftDaySum + 30
                        // String.format uses the default locale, so the decimal separator can be a
                        // comma.
                        val priceValue = String.format("%.2f", amount / totalDays)
                        holder.tvDayAverage.text = context!!.resources.getString(R.string.Yuan).replace("$",priceValue)
                    }
                }
                90 -> {
                    holder.tvDayTxt.text = context!!.resources.getString(R.string.price90)
                    if(rechargeInfo.grade?.getOrNull(position)?.amount != null) {
                        val amount = rechargeInfo.grade?.getOrNull(position)?.amount!!.toDouble()
                        val totalDays = giftDaySum + 90
                        val priceValue = String.format("%.2f", amount / totalDays)
                        holder.tvDayAverage.text = context!!.resources.getString(R.string.Yuan).replace("$",priceValue)
                    }
                }
                180 -> {
                    holder.tvDayTxt.text = context!!.resources.getString(R.string.price180)
                    if(rechargeInfo.grade?.getOrNull(position)?.amount != null) {
                        val amount = rechargeInfo.grade?.getOrNull(position)?.amount!!.toDouble()
                        val totalDays = giftDaySum + 180
                        val priceValue = String.format("%.2f", amount / totalDays)
                        holder.tvDayAverage.text = context!!.resources.getString(R.string.Yuan).replace("$",priceValue)
                    }
                }
                365 -> {
                    holder.tvDayTxt.text = context!!.resources.getString(R.string.price365)
                    if(rechargeInfo.grade?.getOrNull(position)?.amount != null) {
                        val amount = rechargeInfo.grade?.getOrNull(position)?.amount!!.toDouble()
                        val totalDays = giftDaySum + 365
                        val priceValue = String.format("%.2f", amount / totalDays)
                        holder.tvDayAverage.text = context!!.resources.getString(R.string.Yuan).replace("$",priceValue)
                    }
                }
                else -> {
                    // This value is non-null here, because a null days value returned earlier, so
                    // the !! below does not fire.
                    val gradeDays = rechargeInfo.grade?.getOrNull(position)?.days
                    holder.tvDayTxt.text = "$gradeDays" + context!!.resources.getString(R.string.day)
                    if(rechargeInfo.grade?.getOrNull(position)?.amount != null) {
                        val amount = rechargeInfo.grade?.getOrNull(position)?.amount!!.toDouble()
                        val totalDays = gradeDays!! + giftDaySum
                        // For a Double division by zero, with days 0 and no gift days, the result
                        // is Infinity or NaN rather than an exception.
                        val priceValue = String.format("%.2f", amount / totalDays)
                        holder.tvDayAverage.text = context!!.resources.getString(R.string.Yuan).replace("$",priceValue)
                    }
                }
            }
            // Each bind sets the selection state explicitly, so a recycled holder does not keep
            // the state of its previous row.
            if(selectedPosition == position) {
                holder.rechargeItemRl.isSelected = true
                // While row 0 stays selected, this fires again on every rebind, including each
                // notifyDataSetChanged.
                if(selectedPosition == 0) {
                    listener?.onItemClick(rechargeInfo.grade?.getOrNull(position))
                }
            } else {
                holder.rechargeItemRl.isSelected = false
            }

            // The position is captured when the row is bound. notifyDataSetChanged then rebinds
            // every row, so the old row loses its selected state and the new one gains it.
            holder.rechargeItemRl.setOnClickListener { _ ->
                Log.i("TESSS position:$position")
                listener?.onItemClick(rechargeInfo.grade?.getOrNull(position))
                selectedPosition = position
                notifyDataSetChanged()
            }
            // The badge appears only when this grade's giftDay and both of RechargeInfo's gift-day
            // fields are non-null. Example: 5+3+2 gives 10, which replaces "$" in GiveawayDay.
            val gradeGiftDay = rechargeInfo.grade?.getOrNull(position)?.giftDay
            if(gradeGiftDay != null) {
                // Returning here leaves the gift badge hidden.
                if(rechargeInfo.firstPayGiftDay == null) return
                if(rechargeInfo.notFirstPayGiftDay == null) return
                val firstPayGiftDay = (rechargeInfo.firstPayGiftDay?.toInt() ?: 0)
                val notFirstPayGiftDay = (rechargeInfo.notFirstPayGiftDay?.toInt() ?: 0)
                val giftDayTotal = gradeGiftDay + firstPayGiftDay + notFirstPayGiftDay
                if(giftDayTotal > 0) {
                    holder.clRandomlySend.visibility = View.VISIBLE
                    holder.tvRandomlySend.text = context!!.resources.getString(R.string.GiveawayDay).replace("$",giftDayTotal.toString())
                } else {
                    holder.clRandomlySend.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Only stores the data and context; it does not call notify, so replacing data on an attached
     * adapter needs a separate refresh.
     */
    fun setRechargeInfo(rechargeInfo: RechargeInfo, context : Context) {
        this.rechargeInfo = rechargeInfo
        this.context = context
    }

    /**
     * Passing null removes the listener, so later clicks and the default selection report nothing.
     */
    fun setListener(listener: VIPRechargeItemClickListener?) {
        this.listener = listener
    }
}
