/*
 * Shows the user's account screen: it fills views from values stored in MMKV, sends clicks to
 * other screens, and saves the proxy-mode switch. onCreateView inflates the layout and calls
 * initViews, which binds the views, shows the stored username, expiry and acceleration state, then
 * asks MineViewModel for app data. The ViewModel's statusData feeds handleStatus, which updates
 * the gift text and keeps the reward total. Logging out happens in two places, the exit row and a
 * result from the bind-phone screen, and both clear the same two keys before opening login.
 * updateAccountStatus can be called from outside and updates only views that already exist.
 */
package com.galdalio.clash.fragment.mine

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.BandPhoneActivity
import com.galdalio.clash.act.ChangePwdActivity
import com.galdalio.clash.act.ExpensesRecordActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.MyPointCardActivity
import com.galdalio.clash.act.ShareActivity
import com.galdalio.clash.act.ZFBTXActivity
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppDataInfoRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogBandChoose
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The fragment is its own click listener, so every clickable row goes to onClick, which picks a
 * branch by view id.
 */
class MineFragment : Fragment(), View.OnClickListener {
    private lateinit var usernameTv: TextView
    private lateinit var exitTv: TextView
    private lateinit var expensesRecordTv: TextView
    private lateinit var changePasswordTv: TextView
    private lateinit var commonProblemTv: TextView
    private lateinit var pointCardTv: TextView
    private lateinit var bandGiftTv: TextView
    private lateinit var currentVersionRl: RelativeLayout
    private lateinit var withdrawAmountTv: TextView

    private lateinit var scProxyModel: SwitchCompat
    private lateinit var tvProxyModel: TextView

    private lateinit var viewModel: MineViewModel

    /**
     * This is public but only assigned in initViews, so reading it before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rlBandPhone: View

    private lateinit var versionNameTv: TextView

    private lateinit var expireDateTv: TextView

    private lateinit var supportAccelerationStatusTv: TextView

    /**
     * Stays empty until a success response with code 1000 carries a non-null reward total, and
     * only handleStatus writes it.
     */
    private var rewardAmount: String = ""


    /**
     * Runs on each view creation from onCreateView and fills the screen from MMKV before the
     * network request starts, so the stored values show until the response arrives.
     */
    private fun initViews(view: View) {
        usernameTv = view.findViewById(R.id.tv_username)
        versionNameTv = view.findViewById(R.id.tv_version_name)
        versionNameTv.text = "1.0.4.7.release"
        usernameTv.text = MMKV.defaultMMKV().decodeString("remember_username")
        exitTv = view.findViewById(R.id.tv_exit)
        exitTv.setOnClickListener(this)

        expensesRecordTv = view.findViewById(R.id.tv_expenses_record)
        expensesRecordTv.setOnClickListener(this)

        changePasswordTv = view.findViewById(R.id.tv_change_password)
        changePasswordTv.setOnClickListener(this)

        commonProblemTv = view.findViewById(R.id.tv_common_problem)
        commonProblemTv.setOnClickListener(this)

        pointCardTv = view.findViewById(R.id.tv_point_card)
        pointCardTv.setOnClickListener(this)

        currentVersionRl = view.findViewById(R.id.rl_current_version)
        currentVersionRl.setOnClickListener(this)

        view.findViewById<View>(R.id.rl_kefu).setOnClickListener(this)
        view.findViewById<View>(R.id.rl_add_freiend).setOnClickListener(this)

        rlBandPhone = view.findViewById(R.id.rl_band_phone)

        view.findViewById<View>(R.id.rl_tixian).setOnClickListener(this)

        bandGiftTv = view.findViewById(R.id.tv_band_gift)

        withdrawAmountTv = view.findViewById(R.id.tv_tixian_amount)
        tvProxyModel = view.findViewById(R.id.tv_proxy_model)
        scProxyModel = view.findViewById(R.id.sc_proxy_model)

        // The switch is set from "global_model" before the listener is attached, so opening the
        // screen neither saves the mode again nor shows the toast.
        scProxyModel.isChecked = MMKV.defaultMMKV().decodeBool("global_model")
        scProxyModel.setOnCheckedChangeListener { buttonView, isChecked ->
            onProxyModelChanged(buttonView, isChecked)
        }

        // Only the checked case sets the label here, so when the stored value is false the
        // layout's own text stays.
        if (MMKV.defaultMMKV().decodeBool("global_model")) {
            tvProxyModel.text = "全局模式"
        }

        // The bind-phone row gets a listener only when it is made visible, so onClick reaches the
        // rl_band_phone branch only if "isPerfect" is stored as true.
        if (MMKV.defaultMMKV().decodeBool("isPerfect")) {
            rlBandPhone.setOnClickListener(this)
            rlBandPhone.visibility = View.VISIBLE
        }

        expireDateTv = view.findViewById(R.id.tv_expire_date)

        // decodeLong returns 0 for a missing key, so a user with no stored period sees "--", while
        // a positive value is read as epoch milliseconds and formatted.
        val expiresAt = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (expiresAt > 0) {
            val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA)
            expireDateTv.text = sdf.format(expiresAt)
        } else {
            expireDateTv.text = "--"
        }

        supportAccelerationStatusTv = view.findViewById(R.id.tv_support_acceleration_status)

        // Both views are bound by this point, so neither isInitialized guard in
        // updateAccountStatus skips, and the expiry text is written a second time with the same
        // value.
        updateAccountStatus(
            MMKV.defaultMMKV().decodeBool("expired"),
            MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        )

        // The ViewModel is scoped to this fragment, and observing with viewLifecycleOwner stops
        // updates once the view is destroyed, so handleStatus never writes to the views of an old
        // layout.
        viewModel = ViewModelProvider(this)[MineViewModel::class.java]

        viewModel.statusData.observe(viewLifecycleOwner) {
            handleStatus(it)
        }

        // No request is made when no username is stored, and the stored username is sent as the
        // phone number.
        MMKV.defaultMMKV().decodeString("remember_username")?.let {
            viewModel.appDataInfo(it)
        }

    }

    /**
     * Loading and failure states fall through to the empty branch; on success the response is cast
     * to AppDataInfoRsp and used only when its code is 1000.
     */
    private fun handleStatus(it: HttpStatus?) {
        when (it) {
            is HttpStatus.Success -> {
                val rsp = it.rsp as AppDataInfoRsp
                if (rsp.code == 1000) {
                    // If data is null, the string template prints the word null as the day count.
                    bandGiftTv.text = "完善成功，赠送 ${rsp.data?.dataGiftdays} 天"
                    if (rsp.data?.rewardTotalAmount != null) {
                        rewardAmount = rsp.data?.rewardTotalAmount!!
                    }
                }
            }

            else -> {
                // No operation
            }
        }
    }

    /**
     * Saves the new value before changing the label and showing the toast. Because the listener is
     * attached after the first isChecked assignment, this runs only on later changes.
     */
    private fun onProxyModelChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        MMKV.defaultMMKV().encode("global_model", isChecked)
        if (isChecked) {
            tvProxyModel.text = "全局模式"
        } else {
            tvProxyModel.text = "智能模式"
        }

        RxToast.success("已切换，重连接生效")
    }

    /**
     * Only request code 98, used by the bind-phone launch, with result code 100 logs the user out
     * here; any other request or result code, including 90, does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 98 && resultCode == 100) {
            MMKV.defaultMMKV().removeValueForKey("token")
            MMKV.defaultMMKV().removeValueForKey("current_node")
            startActivity(Intent(CommonUtils.getApp(), LoginActivity::class.java))
            activity?.finish()
        }
    }

    /**
     * v is nullable, and a null view matches no branch, so nothing happens.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_exit -> {
                //退出登录
                MMKV.defaultMMKV().removeValueForKey("token")
                MMKV.defaultMMKV().removeValueForKey("current_node")
                startActivity(Intent(CommonUtils.getApp(), LoginActivity::class.java))
                activity?.finish()
            }

            R.id.rl_current_version -> {
                RxToast.success("已经是最新版本")
            }

            R.id.rl_kefu -> {
                // startActivity throws ActivityNotFoundException if no installed app can handle
                // this view intent.
                val action = Intent(Intent.ACTION_VIEW)
                action.data = Uri.parse("https://t.me/example_support")
                startActivity(action)
            }

            R.id.tv_change_password -> {
                // The intent is built from the application context but started through the
                // fragment, so the host activity supplies the task.
                startActivity(Intent(CommonUtils.getApp(), ChangePwdActivity::class.java))
            }

            R.id.tv_point_card -> {
                startActivity(Intent(CommonUtils.getApp(), MyPointCardActivity::class.java))
            }

            R.id.tv_expenses_record -> {
                startActivity(Intent(CommonUtils.getApp(), ExpensesRecordActivity::class.java))
            }

            R.id.rl_add_freiend -> {
                startActivity(Intent(CommonUtils.getApp(), ShareActivity::class.java))
            }
            // 绑定手机
            R.id.rl_band_phone -> {
                // 弹出对话框，选择绑定方式
                val dialogBandChoose = DialogBandChoose(activity)
                // The dialog's choice is passed as the "isPhone" extra, and request code 98 links
                // the result to the logout check in onActivityResult.
                dialogBandChoose.setOnBandClickListener {
                    val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                    intent.putExtra("isPhone", it)
                    startActivityForResult(intent, 98)
                }
                dialogBandChoose.show()
            }
            //提取
            R.id.rl_tixian -> {
                startActivityForResult(
                    Intent(CommonUtils.getApp(), ZFBTXActivity::class.java), 90
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_mine, container, false)
        initViews(root)
        return root
    }

    /**
     * This can be called before the view exists; each view is updated only once initViews has
     * bound it, and otherwise that part is skipped. For example, isExpired false with
     * validityPeriod 0 gives the supported text and "--".
     */
    fun updateAccountStatus(isExpired: Boolean, validityPeriod: Long) {
        // The views may not exist yet when called before the view is created
        if (::supportAccelerationStatusTv.isInitialized) {
            if (isExpired) {
                supportAccelerationStatusTv.text = "不支持加速"
            } else {
                supportAccelerationStatusTv.text = "支持加速"
            }
        }

        if (::expireDateTv.isInitialized) {
            if (validityPeriod > 0) {
                val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA)
                expireDateTv.text = sdf.format(validityPeriod)
            } else {
                expireDateTv.text = "--"
            }
        }
    }


    companion object {
        /**
         * 工厂方法
         */
        fun newInstance(): MineFragment {
            return MineFragment()
        }
    }
}
