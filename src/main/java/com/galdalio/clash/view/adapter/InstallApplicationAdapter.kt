/*
 * Lists applications with an icon, a label and a chosen or unchosen marker, all backed by one
 * mutable list that the loaders, getChoose and the click listener share. notifyAdapter appends and
 * refreshes, while setInstallApplicationList swaps the list without refreshing; both store the
 * Context that onCreateViewHolder inflates from, so one of them runs before rows are created. Taps
 * hand the live list and the position to the listener, which can change an item's isChoose and ask
 * for a redraw.
 */
package com.galdalio.clash.view.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.entity.AppInfoEntity

class InstallApplicationAdapter :
    RecyclerView.Adapter<InstallApplicationAdapter.InstallApplicationViewHolder>() {
    private var listener: onItemClickListener? = null
    private var chooseList: MutableList<AppInfoEntity> = mutableListOf()
    /**
     * Returns the adapter's own list, not a copy, so a caller's edits change what is displayed
     * once the adapter is notified.
     */
    fun getChoose(): MutableList<AppInfoEntity> {
            if (chooseList == null) {
                chooseList = emptyList<AppInfoEntity>().toMutableList()
            }
            return chooseList
        }

    private var context: Context? = null

    fun setListener(listener: onItemClickListener?) {
        this.listener = listener
    }

    /**
     * Items are added after those already held, so calling this twice with the same list shows
     * each app twice.
     */
    fun notifyAdapter(appList: List<AppInfoEntity>, context: Context) {
        chooseList.addAll(appList)
        this.context = context
        notifyDataSetChanged()
    }

    fun setInstallApplicationList(appInfoList: List<AppInfoEntity>, context: Context) {
        this.chooseList = appInfoList.toMutableList()
        this.context = context
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): InstallApplicationViewHolder {
        val view: View = LayoutInflater.from(context)
            .inflate(R.layout.install_application_item_layout, parent, false)
        return InstallApplicationViewHolder(view)
    }


    override fun onBindViewHolder(holder: InstallApplicationViewHolder, position: Int) {
        val bean = this.chooseList[holder.adapterPosition]
        holder.TVAppInfoTxt.text = bean.label
        // getImage yields null for short icon strings, leaving the row with no icon background.
        holder.ivAppInfoIcon.setBackgroundDrawable(getImage(bean.icon))

        if (bean.isChoose) {
            holder.appInfoCheckBox.setImageResource(R.drawable.ic_xianzhong)
        } else {
            holder.appInfoCheckBox.setImageResource(R.drawable.ic_weixianzhong)
        }

        // adapterPosition is read at tap time rather than bind time, so the reported position
        // follows later inserts or moves.
        holder.clBox.setOnClickListener {
            listener?.onItemClick(
                chooseList,
                holder.adapterPosition
            )
        }
    }

    override fun getItemCount(): Int {
        return chooseList.size
    }

    inner class InstallApplicationViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val ivAppInfoIcon: AppCompatImageView = itemView.findViewById(R.id.IvAppInfoIcon)
        val TVAppInfoTxt: TextView = itemView.findViewById(R.id.TVAppInfoTxt)
        val appInfoCheckBox: ImageView = itemView.findViewById(R.id.AppInfoCheckBox)
        val clBox: ConstraintLayout = itemView.findViewById(R.id.clBox)
    }


    /**
     * Input of fewer than 10 characters returns null; anything longer is decoded as Base64 with
     * default flags and then decoded into a bitmap.
     */
    fun getImage(data: String): Drawable? {
        if (data.length < 10) return null
        val b = Base64.decode(data, Base64.DEFAULT)
        val bitmap: Bitmap = BitmapFactory.decodeByteArray(b, 0, b.size)
        return BitmapDrawable(bitmap)
    }

    interface onItemClickListener {
        fun onItemClick(appInfoList: List<AppInfoEntity>, position: Int)

        //如果有多个control,可以增加id参数判断,
        //或者再声明一个接口，添加更多点击事件
    }
}
