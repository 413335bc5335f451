/*
 * Binds ClashNodebBean items into rows for BaseQuickAdapter, which holds the list, creates holders
 * from the layout id given to the constructor and calls convert for each row it shows. convert
 * marks the row whose layout position equals selectedPosition, shows item.name and picks a flag
 * image from substrings of that name. LoadMoreModule is mixed in for the base adapter's load-more
 * support.
 */
package com.galdalio.clash.view.adapter

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.entity.ClashNodebBean

class NodeListAdapter(layoutResId: Int) : BaseQuickAdapter<ClashNodebBean, BaseViewHolder>(
    layoutResId
), LoadMoreModule {

    /**
     * Set by the caller; rows only show a new value once they are bound again, for example after a
     * notify call.
     */
    var selectedPosition = 0

    override fun convert(holder: BaseViewHolder, item: ClashNodebBean) {
        val rlItem = holder.getView<ConstraintLayout>(R.id.rl_node_list_item)
        val ivCheckImg = holder.getView<AppCompatImageView>(R.id.mrb_node_checked)
        // The row background and the check icon are both set in each branch, so a recycled holder
        // drops an earlier selection.
        if (holder.layoutPosition == selectedPosition) {
            rlItem.isSelected = true
            ivCheckImg.isSelected = true
        } else {
            rlItem.isSelected = false
            ivCheckImg.isSelected = false
        }

        holder.getView<TextView>(R.id.node_list_item_tv_node_name).text = item.name


        //这里是判断列表内容是否有中国，有中国就显示中国的国旗
        val node = item.name
        val imgCountry = holder.getView<ImageView>(R.id.node_list_item_iv_country)

        // Uses the same ordered substring table as NodeGroupAdapter, and the first match wins.
        // Here ignoreCase is true, but case folding changes nothing for these characters, so both
        // adapters pick the same image for the same name.
        if(node.contains("中国", true)){
            imgCountry.setImageResource(R.drawable.flag_china)
        } else if(node.contains("香港", true)){
            imgCountry.setImageResource(R.drawable.flag_china)
        }
        else if(node.contains("日本", true)){
            imgCountry.setImageResource(R.drawable.flag_japan)
        } else if(node.contains("韩国", true)){
            imgCountry.setImageResource(R.drawable.flag_korea)
        } else if(node.contains("美国", true)){
            imgCountry.setImageResource(R.drawable.flag_usa)
        } else if(node.contains("德国", true)){
            imgCountry.setImageResource(R.drawable.flag_germany)
        } else if(node.contains("法国", true)){
            imgCountry.setImageResource(R.drawable.flag_france)
        } else if(node.contains("俄罗斯", true)){
            imgCountry.setImageResource(R.drawable.flag_russia)
        } else if(node.contains("新加坡", true)){
            imgCountry.setImageResource(R.drawable.flag_singapore)
        } else if(node.contains("英国", true)){
            imgCountry.setImageResource(R.drawable.flag_uk)
        } else if(node.contains("澳大利亚", true)){
            imgCountry.setImageResource(R.drawable.flag_australia)
        } else if(node.contains("印度", true)){
            imgCountry.setImageResource(R.drawable.flag_india)
        } else if(node.contains("加拿大", true)){
            imgCountry.setImageResource(R.drawable.flag_canada)
        } else if(node.contains("以色列", true)){
            imgCountry.setImageResource(R.drawable.ic_s_il)
        } else if(node.contains("西班牙", true)){
            imgCountry.setImageResource(R.drawable.ic_xibanya)
        } else if(node.contains("荷兰", true)){
            imgCountry.setImageResource(R.drawable.ic_henan)
        } else if(node.contains("意大利", true)){
            imgCountry.setImageResource(R.drawable.ic_yidali)
        } else if(node.contains("塞尔维亚", true)){
            imgCountry.setImageResource(R.drawable.ic_sewy)
        } else{
            // Names that match none of the substrings get this image. Because every branch assigns
            // one, reused rows never show a stale flag.
            imgCountry.setImageResource(R.drawable.ic_s_location)
        }

    }
}
