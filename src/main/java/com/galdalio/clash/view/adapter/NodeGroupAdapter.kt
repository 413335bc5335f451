/*
 * Shows a list of node name strings in a RecyclerView, one row per string, with a flag image
 * picked from the name and a check mark on the row whose position equals selectedPosition. The
 * caller passes the list and a Context through setData, which must come before any row is created,
 * and can register an ItemClickListener to learn which row was tapped. Taps are forwarded with the
 * row's string and position. The adapter never changes selectedPosition itself, so the caller
 * updates it and refreshes the rows.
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
import java.util.ArrayList

class NodeGroupAdapter : RecyclerView.Adapter<NodeGroupAdapter.NodeGroupAdapterViewHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until setData runs.
     */
    private var dataList: List<String> = ArrayList()
    private var context: Context? = null
    /**
     * Compared with each holder's layoutPosition in onBindViewHolder; assigning it redraws nothing
     * until rows are bound again.
     */
    var selectedPosition: Int = 0

    /**
     * Stays null until setListener is called, and taps are ignored until then because of the safe
     * call.
     */
    private var itemClickListener: ItemClickListener? = null


    interface ItemClickListener {
        fun onItemClick(nodeStr: String, position: Int)
    }

    fun setListener(listener: ItemClickListener?) {
        this.itemClickListener = listener
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Keeps the caller's list object itself rather than a copy, and stores the Context used to
     * inflate rows; notifyDataSetChanged rebinds every row because no per-item difference is
     * worked out.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(infoList: MutableList<String>, context: Context) {
        dataList = infoList
        this.context = context
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: NodeGroupAdapterViewHolder, position: Int) {
        // The lambda captures the position this row was bound at and passes it along with the
        // matching string.
        holder.nodeItem.setOnClickListener {
            itemClickListener?.onItemClick(dataList[position], position)
        }
        holder.nodeName.text = dataList[position]
        // Both true and false get assigned, so a recycled holder loses an old check mark; with
        // selectedPosition 2, only the row at layout position 2 is selected.
        holder.checkImg.isSelected = holder.layoutPosition == selectedPosition

        //这里是判断列表内容是否有中国，有中国就显示中国的国旗
        val node = dataList[position]

        // Substrings are tested top to bottom and the first match wins, so a name holding two of
        // them gets the earlier one's image. Matching is case-sensitive, which makes no difference
        // for these characters. The first two substrings both map to flag_china.
        if(node.contains("中国", false)){
            holder.countryImg.setImageResource(R.drawable.flag_china)
        } else if(node.contains("香港", false)){
            holder.countryImg.setImageResource(R.drawable.flag_china)
         }
        else if(node.contains("日本", false)){
            holder.countryImg.setImageResource(R.drawable.flag_japan)
        } else if(node.contains("韩国", false)){
            holder.countryImg.setImageResource(R.drawable.flag_korea)
        } else if(node.contains("美国", false)){
            holder.countryImg.setImageResource(R.drawable.flag_usa)
        } else if(node.contains("德国", false)){
            holder.countryImg.setImageResource(R.drawable.flag_germany)
        } else if(node.contains("法国", false)){
            holder.countryImg.setImageResource(R.drawable.flag_france)
        } else if(node.contains("俄罗斯", false)){
            holder.countryImg.setImageResource(R.drawable.flag_russia)
        } else if(node.contains("新加坡", false)){
            holder.countryImg.setImageResource(R.drawable.flag_singapore)
        } else if(node.contains("英国", false)){
            holder.countryImg.setImageResource(R.drawable.flag_uk)
        } else if(node.contains("澳大利亚", false)){
            holder.countryImg.setImageResource(R.drawable.flag_australia)
        } else if(node.contains("印度", false)){
            holder.countryImg.setImageResource(R.drawable.flag_india)
        } else if(node.contains("加拿大", false)){
            holder.countryImg.setImageResource(R.drawable.flag_canada)
        } else if(node.contains("以色列", false)){
            holder.countryImg.setImageResource(R.drawable.ic_s_il)
        } else if(node.contains("西班牙", false)){
            holder.countryImg.setImageResource(R.drawable.ic_xibanya)
        } else if(node.contains("荷兰", false)){
            holder.countryImg.setImageResource(R.drawable.ic_henan)
        } else if(node.contains("意大利", false)){
            holder.countryImg.setImageResource(R.drawable.ic_yidali)
        } else if(node.contains("塞尔维亚", false)){
            holder.countryImg.setImageResource(R.drawable.ic_sewy)
        } else{
            holder.countryImg.setImageResource(R.drawable.ic_s_location)
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NodeGroupAdapterViewHolder {
        // The context comes from setData, so that call must happen before any view is
        // created. setData also fills dataList, so getItemCount is 0 until then.
        val view = LayoutInflater.from(context).inflate(R.layout.node_list_item_layout, parent, false)
        return NodeGroupAdapterViewHolder(view)
    }

    /**
     * Looks up the four views once per inflated row, so binding does not repeat findViewById. Each
     * id must exist in node_list_item_layout, or assigning null to these non-null properties
     * throws when the holder is created.
     */
    inner class NodeGroupAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nodeItem: ConstraintLayout =
            itemView.findViewById(R.id.rl_node_list_item)

        var nodeName: TextView = itemView.findViewById(R.id.node_list_item_tv_node_name)

        var checkImg: AppCompatImageView = itemView.findViewById(R.id.mrb_node_checked)

        var countryImg: AppCompatImageView = itemView.findViewById(R.id.node_list_item_iv_country)

    }

}
