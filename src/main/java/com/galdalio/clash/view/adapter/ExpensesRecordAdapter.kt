/*
 * Fills each expense record row with a duration title, order number, payment method, order date,
 * validity period and paid amount, each prefixed by a localized label taken from the application's
 * resources.
 */
package com.galdalio.clash.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.ExpensesRecord
import com.galdalio.clash.util.CommonUtils

class ExpensesRecordAdapter(layoutResId: Int = R.layout.expenses_record_item_layout) :
    BaseQuickAdapter<ExpensesRecord, BaseViewHolder>(layoutResId, null), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: ExpensesRecord) {
        // A non-null rechargeDays makes the title a day count; otherwise the title is rechargeMins
        // divided by 60 followed by the hour label.
        if (item.rechargeDays != null) {
            holder.setText(
                R.id.tv_order_title,
                item.rechargeDays.toString() + CommonUtils.getApp().resources.getString(R.string.DayVip)
            )
        } else {
            holder.setText(
                R.id.tv_order_title,
                (item.rechargeMins / 60).toString() + CommonUtils.getApp().resources.getString(R.string.hourVip)
            )
        }

        holder.setText(
            R.id.tv_order_num,
            CommonUtils.getApp().resources.getString(R.string.OrderNumber) + item.orderNumber
        )

        var s = ""
        // payType is compared as a string: "1", "2" and "6" pick the alipay, wxpay and Gift string
        // resources, and any other value leaves s at its initial value, so only the payment label
        // prefix appears.
        when (item.payType.toString()) {
            "1" -> {
                s = CommonUtils.getApp().resources.getString(R.string.alipay)
            }

            "2" -> {
                s = CommonUtils.getApp().resources.getString(R.string.wxpay)
            }

            "6" -> {
                s = CommonUtils.getApp().resources.getString(R.string.Gift)
            }
        }

        holder.setText(
            R.id.tv_pay_type,
            CommonUtils.getApp().resources.getString(R.string.PaymentMethods) + s
        )

        holder.setText(
            R.id.tv_order_time,
            CommonUtils.getApp().resources.getString(R.string.OrderDate) + item.rechargeDate
        )

        holder.setText(
            R.id.tv_vip_validity_time,
            CommonUtils.getApp().resources.getString(R.string.MembershipValidityPeriod) + item.rechargeValidity
        )

        var m = item.actuallyPaid
        // A null or blank amount is displayed as "¥ 0.00".
        if (m.isNullOrBlank()) {
            m = "0.00"
        }
        holder.setText(R.id.tv_actually_paid, "¥ $m")
    }

}
