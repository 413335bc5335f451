/*
 * Shows a paged list of activity entries in a pull-to-refresh RecyclerView and routes a tap on an
 * entry, by its redirect link, to a bind dialog, the recharge screen or a copy-and-open dialog.
 * The view model fetches pages from the shared pageInfo. Results come back through httpLoading,
 * httpSuccess and httpFailure, which check pageInfo.isFirstPage to decide whether to drive the
 * refresh spinner and whether to replace or append rows. refresh resets pageInfo and turns
 * load-more off until a success turns it back on. initAdapter must run before initLoadMore, which
 * configures the adapter's load-more module.
 */
package com.galdalio.clash.act

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.listener.MyAdapterListener
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.Activity_
import com.galdalio.clash.net.http.entity.GetActivityRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.GetActivityAdapter
import com.galdalio.clash.view.dialog.ActivityLinkDialog
import com.galdalio.clash.view.dialog.DialogBandChoose

class ActivityActivity : BaseActivity() {

    lateinit var activityAtyVM: ActivityAtyVM
    lateinit var aiBack:AppCompatImageView
    lateinit var swipeLayout: SwipeRefreshLayout
    lateinit var activityListRv: RecyclerView
    lateinit var getActivityAdapter: GetActivityAdapter
    /**
     * Paging cursor shared by the request and all three http callbacks. refresh resets it, and it
     * advances only after a non-empty page is shown.
     */
    private val pageInfo = PageInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_activity)
        // ViewModelProvider keeps the same view model across configuration changes, so pageInfo
        // here and the request state there can outlive a rotation.
        activityAtyVM = ViewModelProvider(this)[ActivityAtyVM::class.java]
        observe(this, activityAtyVM)
        initViews()
        initAdapter()
        initSwipeRefresh()
        initLoadMore()

    }


    override fun onStart() {
        super.onStart()
        // Runs each time the screen becomes visible, so the list reloads from the first page and
        // pages appended earlier are replaced.
        refresh()
    }

    private fun initViews(){
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener {
            onBackClick(this,it)
        }
        swipeLayout = findViewById(R.id.swipeLayout)
        activityListRv = findViewById(R.id.rv_expenses_record)
        activityListRv.layoutManager = LinearLayoutManager(this)

    }

    private fun onBackClick(act: ActivityActivity, v: View){
        act.finish()
    }

    private fun onPayFinishClick(act: ActivityActivity, it: Activity_, dialog: MaterialDialog, view: View){
        // Hands the entry's redirect link to whichever app handles ACTION_VIEW, then closes the
        // dialog.
        act.openUrl(it.redirectLink)
        dialog.dismiss()
    }
    private fun onPayCancelClick(dialog: MaterialDialog, view: View){
        dialog.dismiss()
    }

    fun copyToClipboard(text:String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", text)
        clipboard.setPrimaryClip(clip)
        RxToast.info(resources.getString(R.string.commandCopySend))
    }

    fun openUrl(url:String){
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }


    fun initAdapter(){
        getActivityAdapter = GetActivityAdapter(R.layout.get_activity_item_layout,object :
            MyAdapterListener {
            override fun onMyItemChildClickListener(itemBean: Activity_) {
                // Branches are tried in order, so a link containing both "BindAccount" and
                // "weekcharge" opens the bind dialog.
                when{
                    itemBean.redirectLink.contains("BindAccount") -> {
                        showBindDialog(itemBean)
                    }
                    itemBean.redirectLink.contains("weekcharge") -> {

                        val intent = Intent(CommonUtils.getApp(), MemberRechargeActivity::class.java)
                        startActivity(intent)
                    }
                    else ->{
                        showCopyDialog(itemBean)
                    }
                }

            }

        })
        getActivityAdapter.animationEnable = true
        activityListRv.adapter = getActivityAdapter
    }


    fun initLoadMore(){
        getActivityAdapter.loadMoreModule.setOnLoadMoreListener {
            // Asks for the page pageInfo currently points at, which httpSuccess advanced after the
            // previous page.
            onLoadMoreRequested(this)
        }
        // Loading starts on its own near the list end, but not while the rows don't fill the
        // screen.
        getActivityAdapter.loadMoreModule.isAutoLoadMore = true
        getActivityAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    // 初始化刷新控件
    fun initSwipeRefresh(){
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        swipeLayout.setOnRefreshListener {
            onRefreshRequested(this)
        }
    }

    private fun onLoadMoreRequested(act: ActivityActivity){
        act.loadActivities()
    }

    // 刷新控件刷新回调
    private fun onRefreshRequested(act: ActivityActivity){
        act.refresh()
    }


    fun loadActivities(){
        activityAtyVM.getActivity(pageInfo)
    }

    fun refresh(){
        // Load-more stays off until httpSuccess re-enables it, so a scroll can't start a next-page
        // request while the first page is reloading.
        getActivityAdapter.loadMoreModule.isEnableLoadMore = false
        pageInfo.reset()
        loadActivities()
    }

    fun showCopyDialog(it:Activity_){
        // The stored "userCommand" is appended after the entry's copyContent; a missing key gives
        // the empty default. For example, copyContent "ABC" and command "123" copy "ABC123".
        val commands = MMKV.defaultMMKV().decodeString("userCommand","")!!
        val copyText = it.copyContent + commands
        // The text is copied before the dialog appears, so the clipboard is set even if the user
        // then cancels.
        copyToClipboard(copyText)

        MaterialDialog(this).show {
            // The dialog ignores back and outside taps, so only its two buttons close it.
            cancelable(false)
            cornerRadius(res = R.dimen.dp_10)
            customView(R.layout.act_dialog_layout, noVerticalPadding = true)
            val customView = getCustomView()
            customView.findViewById<TextView>(R.id.tv_pay_finish).setOnClickListener { view ->
                onPayFinishClick(this@ActivityActivity, it,this,view)
            }
            customView.findViewById<TextView>(R.id.tv_pay_cancle).setOnClickListener { view ->
                onPayCancelClick(this,view)
            }
            customView.findViewById<TextView>(R.id.act_dia_title).text = it.title
            customView.findViewById<TextView>(R.id.tv_act_info).text = it.content
            customView.findViewById<TextView>(R.id.tv_act_tz).text = "${resources.getString(R.string.JumpLink)}${it.redirectLink}"
            customView.findViewById<TextView>(R.id.tv_act_com).text = "${ resources.getString(R.string.command) }$copyText${resources.getString(R.string.copySend)}"
        }
    }

    fun showBindDialog(it:Activity_){
        val account = MMKV.defaultMMKV().decodeString("remember_username","")!!
        // The bind dialog opens only for a remembered account that is neither an email address nor
        // a phone number; otherwise a toast is shown instead.
        if (Utils.isEmail(account) || Utils.isPhoneNumber(account)){
           RxToast.info(resources.getString(R.string.bindingAgi))
        }else{
            val acDialog = ActivityLinkDialog(this)
            acDialog.showDialog(it,"",2)
            acDialog.setOnDialogClickListener(object: ActivityLinkDialog.ActivityLinkListener{
                override fun onCancelClickListener() {
                    acDialog.dismiss()
                }

                override fun onBindClickListener() {
                    // Opens a chooser whose choice is passed to BandPhoneActivity as the "isPhone"
                    // extra; the link dialog stays open behind it.
                    showBandChoose()

                }

                override fun onGORechargeClickListener() {
                    val intent = Intent(CommonUtils.getApp(), MemberRechargeActivity::class.java)
                    startActivity(intent)
                    acDialog.dismiss()
                }

                override fun onFinishClickListener(bean: Activity_?) {
                }

            })
        }


    }

    fun showBandChoose(){
        val dialogBandChoose = DialogBandChoose(this)
        dialogBandChoose.setOnBandClickListener(object: DialogBandChoose.OnBandClickListener{
            override fun onBandClick(isPhone: Boolean) {
                val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                intent.putExtra("isPhone",isPhone)
                startActivity(intent)
            }

        })
        dialogBandChoose.show()

    }
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when(httpStatus.reqType){
            HttpReqType.GetActivity -> {
                // The spinner is only running for first-page loads, so only those stop it; the
                // load-more footer is marked failed in every case.
                if (pageInfo.isFirstPage()){
                    swipeLayout.isRefreshing = false
                }
                RxToast.error(resources.getString(R.string.getActivityError))
                getActivityAdapter.loadMoreModule.loadMoreFail()
            }
            else -> {
            }
        }

    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when(httpStatus.reqType){
            HttpReqType.GetActivity -> {
                // Only first-page loads show the spinner; later pages rely on the adapter's
                // load-more footer.
                if (pageInfo.isFirstPage()){
                    swipeLayout.isRefreshing = true
                }
            }
            else -> {
            }
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when(httpStatus.reqType){
            HttpReqType.GetActivity -> {
                if (pageInfo.isFirstPage()) swipeLayout.isRefreshing = false
                // Turns load-more back on after refresh disabled it, for every success including
                // error codes in the body.
                getActivityAdapter.loadMoreModule.isEnableLoadMore = true
                if (httpStatus.rsp is GetActivityRsp){
                    val actRsp = httpStatus.rsp
                    // Checks the code in the response body, not the transport status that already
                    // routed here as a success.
                    if (actRsp.code == 200){
                        if (actRsp.data != null){
                            val list = actRsp.data.data?.list
                            // A null or empty page means the list is exhausted; the early return
                            // skips the page advance, so the next request asks for the same page
                            // again. An empty first page still clears the rows of a refresh.
                            if (list.isNullOrEmpty()){
                                if (pageInfo.isFirstPage()) getActivityAdapter.setNewInstance(null)
                                getActivityAdapter.loadMoreModule.loadMoreEnd(false)
                                return
                            }
                            if (pageInfo.isFirstPage()){
                                getActivityAdapter.setNewInstance(list)
                            }else{
                                getActivityAdapter.addData(list)
                            }
                            // The page advances only after its rows are added, so a failed or
                            // empty request retries the same page.
                            pageInfo.nextPage()
                            // A page with fewer than 5 rows counts as the last one: 3 rows end
                            // loading, while 5 rows complete it and allow another request.
                            if (list.size < 5){
                                getActivityAdapter.loadMoreModule.loadMoreEnd(false)
                            }else{
                                getActivityAdapter.loadMoreModule.loadMoreComplete()
                            }

                        }else{
                            // With no data the request completes without advancing, so the next
                            // load asks for the same page.
                            getActivityAdapter.loadMoreModule.loadMoreComplete()
                        }

                    }else{
                        // Code and message are joined with no separator, so code 500 with message
                        // "busy" shows "500busy".
                        RxToast.error("${actRsp.code}${actRsp.message}")
                        getActivityAdapter.loadMoreModule.loadMoreFail()
                    }
                }
            }
            else -> {
            }
        }
    }

    companion object
}
