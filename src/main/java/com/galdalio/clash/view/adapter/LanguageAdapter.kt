/*
 * Shows selectable languages with a name, a secondary label and a radio icon that reflects each
 * entry's isChoose flag. notifyAdapter appends entries and stores the Context that
 * onCreateViewHolder inflates from, so it runs before any row is created. Taps pass the live list
 * and the row's position to the listener, which can update the chosen entry and refresh the list.
 */
package com.galdalio.clash.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.entity.LanguageInfoEntity

class LanguageAdapter :
    RecyclerView.Adapter<LanguageAdapter.LanguageAdapterViewHolder>() {
    private var listener: onItemClickListener? = null
    private var chooseList: MutableList<LanguageInfoEntity> = mutableListOf()

    private var context: Context? = null

    fun setListener(listener: onItemClickListener?) {
        this.listener = listener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyAdapter(infoList: List<LanguageInfoEntity>, context: Context) {
        // Appends rather than replaces, so repeated calls keep earlier entries and can list a
        // language more than once.
        chooseList.addAll(infoList)
        this.context = context
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): LanguageAdapterViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.language_item_layout, parent, false)
        return LanguageAdapterViewHolder(view)
    }


    /**
     * The entry is looked up by holder.adapterPosition instead of the position argument; both icon
     * branches set an image so a recycled row never keeps a stale selection.
     */
    override fun onBindViewHolder(holder: LanguageAdapterViewHolder, position: Int) {
        val bean = this.chooseList[holder.adapterPosition]
        holder.languageTxt.text = bean.language
        holder.TVLanguage.text = bean.languageStr

        if (bean.isChoose) {
            holder.AIImg.setImageResource(R.drawable.ic_radio_choose_line)
        } else {
            holder.AIImg.setImageResource(R.drawable.ic_choose_none)
        }

        // The position is read when tapped, so it reflects the row's current place in the list.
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

    inner class LanguageAdapterViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val AIImg: AppCompatImageView = itemView.findViewById(R.id.AIImg)
        val languageTxt: TextView = itemView.findViewById(R.id.LanguageTxt)
        val TVLanguage: TextView = itemView.findViewById(R.id.TVLanguage)
        val clBox: ConstraintLayout = itemView.findViewById(R.id.clBox)
    }

    interface onItemClickListener {
        fun onItemClick(languageInfoList: List<LanguageInfoEntity>, position: Int)

        //如果有多个control,可以增加id参数判断,
        //或者再声明一个接口，添加更多点击事件
    }
}
