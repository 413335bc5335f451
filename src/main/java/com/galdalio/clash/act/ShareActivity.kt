/*
 * Lets the user share an invite link as plain text. onCreate binds the back and share views, then
 * observeShareInfo asks ShareAtyVM for share info for the remembered username and watches its
 * statusData. While loading it shows a dialog, and on a 1000 code it stores shareUrl. Tapping the
 * share area builds the message from the ShareTxt string plus whatever shareUrl holds at that
 * moment.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppShareInfoRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

class ShareActivity : BaseActivity() {
      lateinit var rxDialogShapeLoading:RxDialogShapeLoading
      lateinit var aiBack: AppCompatImageView
      lateinit var clShare: ConstraintLayout
      /**
       * Starts empty, so sharing before a successful response sends only the ShareTxt text.
       */
      var shareUrl: String? = ""

    private fun initViews(){
        clShare = findViewById(R.id.clShare)
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener(this::onBackClick)

        clShare.setOnClickListener(this::onShareClick)
    }
    private fun onBackClick(view: View){
        this.finish()
    }
    private fun onShareClick(view:View){
        shareText()
    }

    fun observeShareInfo(){
        val vm:ShareAtyVM = ViewModelProvider(this).get(ShareAtyVM::class.java)
        val phone = MMKV.defaultMMKV().decodeString("remember_username")
        // With no remembered username no request is made, so shareUrl stays empty.
        phone?.let { vm.share(it) }
        vm.statusData.observe(this) {
            if (it is HttpStatus.Loading) {
                rxDialogShapeLoading = RxDialogShapeLoading(this)
                rxDialogShapeLoading.setMessage(resources.getString(R.string.GettingSharedInformation))
                rxDialogShapeLoading.show()
            } else if (it is HttpStatus.Success) {
                // Assumes a Loading status came first, since only that branch creates the dialog.
                rxDialogShapeLoading.cancel()
                var rsp = it.rsp as AppShareInfoRsp
                // Only code 1000 keeps the URL; any other code shows the warning with the server
                // message appended.
                if (rsp.code != null && rsp.code.toInt() == 1000){
                    shareUrl = rsp.data?.shareUrl
                }else{
                    RxToast.warning(resources.getString(R.string.FailedSharedInformation) + rsp.message)
                }
            } else if (it is HttpStatus.Failure) {
                RxToast.warning(resources.getString(R.string.FailedSharedInformationStr))
                rxDialogShapeLoading.cancel()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_share)

        initViews()
        observeShareInfo()

    }

    fun shareText(){
        val txt = resources.getString(R.string.ShareTxt) + shareUrl
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, txt)
            type = "text/plain"
        }

        // A null title lets the system chooser use its default title.
        val shareIntent = Intent.createChooser(sendIntent, null)
        startActivity(shareIntent)
    }
}
