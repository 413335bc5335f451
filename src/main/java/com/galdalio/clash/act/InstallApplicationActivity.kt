/*
 * Shows the device's launcher apps in a list and records which ones the user has ticked. onCreate
 * calls initView, which opens a loading dialog, finds the views and wires the row-tap and
 * header-tap handlers. Each onResume queries launcher activities on the IO dispatcher and turns
 * every icon into a Base64 PNG. It marks rows that match the JSON list stored under
 * "appSettingInfo", then binds the adapter and closes the dialog. Row taps and the select-all
 * toggle update the counters, the stored JSON and packageNames, which is written to MMKV and
 * handed to serStore.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvarel.vpn.common.log.Log
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.AppInfoEntity
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.adapter.InstallApplicationAdapter
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import java.io.ByteArrayOutputStream
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InstallApplicationActivity : BaseActivity() {
    private lateinit var rvIcon:RecyclerView
    private lateinit var backButton:AppCompatImageView
    private lateinit var selectAllCheckBox:ImageView
    private lateinit var tableTitleLayout:ConstraintLayout
    private lateinit var chooseNameView:TextView
    private val iaAdapter = InstallApplicationAdapter()
    /**
     * Picks the branch toggleSelectAll takes; it is set true when every row is ticked and false on
     * any untick or on clearing all.
     */
    private var allSelected = false
    /**
     * Set to the full count by select-all or by onResume when everything stored matches, and to
     * zero when all are cleared.
     */
    private var selectedCount = 0
    /**
     * Number of ticked rows that drives the header text and icon; onResume restores it from the
     * size of the stored list.
     */
    private var selectedTotal = 0
    /**
     * Mirrors the JSON list under "appSettingInfo". Each tap replaces it with a freshly parsed
     * copy, so it is not kept in sync between taps.
     */
    private var chosenApps = mutableListOf<AppInfoEntity>()
    /**
     * Package names that are saved under "APP_SETTING_PACKAGE_INFO" and passed to serStore after
     * every row tap.
     */
    private var packageNames = mutableSetOf<String>()
    private var loadingDialog: RxDialogShapeLoading? = null
    /**
     * The loading dialog opened here stays up until bindRecyclerView runs at the end of onResume's
     * loading coroutine.
     */
    private fun initView() {
        val loading = resources.getString(R.string.LoadingProgress)
        showLoadingDialog(loading)
        val appBar = findViewById<AppBarLayout>(R.id.appBar)
        // The window is laid out fullscreen in onCreate, so the app bar is pushed down by the
        // status bar height to keep it visible.
        val statusBarHeight = Utils.getStatusBarHeight(this)
        Utils.setLayoutMargins(appBar, 0, statusBarHeight, 0, 0)
        rvIcon = findViewById(R.id.RvIcon)
        val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        collapsingToolbarLayout.setTitle(resources.getString(R.string.SubApplicationProxy))
        backButton = findViewById<AppCompatImageView>(R.id.AIVBack)
        backButton.setOnClickListener { onBackClick(this,it) }
        selectAllCheckBox = findViewById<ImageView>(R.id.tableTitleCB)
        tableTitleLayout = findViewById(R.id.tableTitle)
        chooseNameView = findViewById(R.id.TVChooseName)
        // Flips the tapped app's isChoose flag, updates the counters and header, rewrites the
        // stored list, then pushes packageNames to MMKV and serStore.
        iaAdapter.setListener(object : InstallApplicationAdapter.onItemClickListener{
            @SuppressLint("SetTextI18n")
            override fun onItemClick(info: List<AppInfoEntity>, position: Int) {
                val app = info[position]
                val isChoose = app.isChoose
                val mKV = MMKV.defaultMMKV()
                // An empty default means nothing has been stored yet; the value is read once per
                // tap, before either branch runs.
                var appSettingInfo =  mKV?.decodeString("appSettingInfo", "")
                if (isChoose) {
                    selectedCount--
                    app.isChoose = false
                    selectedTotal--
                    allSelected = false
                    // With any app still selected the title stays "cancel select all" with the
                    // partial icon. At zero it falls back to "select all".
                    if (selectedTotal >= 1) {
                        chooseNameView?.text = resources.getString(R.string.cancel)+resources.getString(R.string.SelectAll)
                        selectAllCheckBox?.setImageResource(R.drawable.ic_xianzhongjian)
                    }else if(selectedTotal < 1) {
                        chooseNameView?.text = getString(R.string.SelectAll)
                        selectAllCheckBox?.setImageResource(R.drawable.ic_weixianzhong)
                    }
                    // With nothing stored, unticking changes only the in-memory flag and counters;
                    // packageNames and the stored JSON stay as they were.
                    if(!appSettingInfo.isNullOrEmpty()){
                        var removal = -1
                        chosenApps.clear()
                        val type: Type = object : TypeToken<ArrayList<AppInfoEntity>>() {}.type
                        // fromJson hands back a new list, so the clear() just above only empties
                        // the list object being replaced.
                        chosenApps = Gson().fromJson(appSettingInfo, type)
                        for ((index, item) in (chosenApps.withIndex())) {
                            if (item.packageName == app.packageName && item.label == app.label) {
                                removal = index
                            }
                        }
                        // The entry removed is the last stored item whose packageName and label
                        // both match the tapped app; with no match nothing is removed.
                        if (removal >= 0) this@InstallApplicationActivity.chosenApps.removeAt(removal)
                        packageNames.remove(app.packageName)
                        mKV.encode("appSettingInfo", Gson().toJson(chosenApps))
                    }
                } else {
                    app.isChoose = true
                    selectedCount += 1
                    // Example: with 5 rows, ticking the fifth makes selectedCount 5, which equals
                    // info.size and shows the full-tick icon.
                    if (selectedCount == info.size) {
                        allSelected = true
                        chooseNameView?.text = resources.getString(R.string.cancel)+resources.getString(R.string.SelectAll)
                        selectAllCheckBox?.setImageResource(R.drawable.ic_xianzhong)
                    }
                    selectedTotal++
                    if (selectedTotal == info.size) {
                        allSelected = true
                        chooseNameView?.text = resources.getString(R.string.cancel)+resources.getString(R.string.SelectAll)
                        selectAllCheckBox?.setImageResource(R.drawable.ic_xianzhong)
                    } else if (selectedTotal < info.size) {
                        chooseNameView?.text = resources.getString(R.string.cancel)+resources.getString(R.string.SelectAll)
                        selectAllCheckBox?.setImageResource(R.drawable.ic_xianzhongjian)
                    }
                    // When nothing is stored, both the list and the package set restart with just
                    // this app.
                    if(appSettingInfo.isNullOrEmpty()){
                        chosenApps.clear()
                        chosenApps.add(app)
                        packageNames.clear()
                        packageNames.add(app.packageName)
                        mKV.encode("appSettingInfo", Gson().toJson(chosenApps))
                    }else{
                        chosenApps.clear()
                        val type: Type = object : TypeToken<ArrayList<AppInfoEntity>>() {}.type
                        chosenApps = Gson().fromJson(appSettingInfo, type)
                        // The app is appended to the stored entries without checking whether an
                        // equal entry is already there.
                        chosenApps.add(app)
                        packageNames.add(app.packageName)
                        mKV.encode("appSettingInfo", Gson().toJson(chosenApps))
                    }
                }
                // Runs after both tick and untick, so MMKV and serStore always receive the set as
                // it stands after this tap.
                mKV. encode("APP_SETTING_PACKAGE_INFO", packageNames)
                serStore.setPackages(packageNames)
                serStore.setAccessControlPackages(packageNames)
                for (item in packageNames) {
                    Log.d("saveAppPackageSet item==>$item")
                }
                // isChoose was changed on the item in place, so every row is redrawn to show the
                // new flags.
                iaAdapter.notifyDataSetChanged()
            }
        })
        tableTitleLayout.setOnClickListener { onSelectAllClick(this, it) }
    }

    private fun onBackClick(activity: InstallApplicationActivity, view: View) {
        activity.finish()
    }

    private fun onSelectAllClick(activity: InstallApplicationActivity, view: View) {
        activity.toggleSelectAll()
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap and returns it as lossless
     * PNG bytes in Base64. It returns null only when the drawable is null. A drawable with no
     * intrinsic size reports -1, and Bitmap.createBitmap rejects sizes that are not positive.
     */
    fun drawableToBase64(drawable: Drawable?): String? {
        if (drawable == null) return null

        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        // A new drawable's bounds are empty, so without this call draw() would paint nothing onto
        // the canvas.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)

        // Sizes the buffer for raw 4-byte pixels. Example: a 96×96 icon gives 36,864 bytes, and
        // the PNG is usually smaller, so the buffer seldom has to grow.
        val byteCount = bitmap.width * bitmap.height * 4
        val byteArrayOutputStream = ByteArrayOutputStream(byteCount)
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        // Base64.DEFAULT inserts line breaks into the output, and that string is stored as the
        // entry's icon.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    /**
     * Cancels only a dialog that exists and is showing, so the calls from bindRecyclerView and
     * onDestroy do nothing when it is already closed.
     */
    fun dismissLoading() {
        var q = loadingDialog
        if (q != null) {
            if (q.isShowing) {
                q?.cancel()
            }
        }
    }

    /**
     * Ticks or unticks every adapter row depending on allSelected, then sets both counters, the
     * header text and icon to match, and redraws the list.
     */
    fun toggleSelectAll() {
        val mKV = MMKV.defaultMMKV()
        var value: MutableList<AppInfoEntity>?
        if (!allSelected) {
            for(i in (0 until iaAdapter.getChoose().size)){
                iaAdapter.getChoose()[i].isChoose = true
            }
            selectedCount = iaAdapter.getChoose().size
            selectedTotal =iaAdapter.getChoose().size
            chooseNameView?.text = resources.getString(R.string.cancel)+resources.getString(R.string.SelectAll)
            selectAllCheckBox?.setImageResource(R.drawable.ic_xianzhong)
            allSelected = true
            // getChoose() returns the adapter's own item list, so the flags set above are what get
            // saved as JSON.
            value = iaAdapter.getChoose()
            for(i in value.iterator()){
                i.isChoose = true;
            }
            mKV.removeValueForKey("appSettingInfo")
            mKV.encode("appSettingInfo", Gson().toJson(value))
            mKV.removeValueForKey("APP_SETTING_PACKAGE_INFO")
            packageNames.clear()
            serStore.setPackages(packageNames)
            serStore.setAccessControlPackages(packageNames)
        } else {
            for(i in (0 until iaAdapter.getChoose().size)){
                iaAdapter.getChoose()[i].isChoose = false;
            }
            selectedCount = 0
            selectedTotal = 0
            chooseNameView?.text = getString(R.string.SelectAll)
            selectAllCheckBox?.setImageResource(R.drawable.ic_weixianzhong)
            allSelected = false
            // Both keys are removed, so the next onResume finds no stored list and shows every row
            // unticked.
            mKV.removeValueForKey("appSettingInfo")
            mKV.removeValueForKey("APP_SETTING_PACKAGE_INFO")
            packageNames.clear()
            serStore.setPackages(packageNames)
            serStore.setAccessControlPackages(packageNames)
        }
        iaAdapter.notifyDataSetChanged()
    }

    /**
     * The dialog is created on first use and reused afterwards. Each call updates its message and
     * shows it only if it is not already visible.
     */
    fun showLoadingDialog(mContent: String) {
        if (loadingDialog == null) {
            loadingDialog = RxDialogShapeLoading(this)
        }
        var q = loadingDialog
        q!!.setMessage(mContent)
        if (q != null) {
            if (!q.isShowing) {
                q?.show()
            }
        }
    }

    /**
     * Lists every activity that answers ACTION_MAIN with CATEGORY_LAUNCHER. A package with two
     * launcher activities produces two entries with the same packageName and label, because the
     * label comes from the application. It runs on Dispatchers.IO from onResume.
     */
    fun getAllLauncherIconPackages(context: Context): MutableList<AppInfoEntity> {
        val packages: MutableList<AppInfoEntity> = ArrayList()
        val queryIntent = Intent()
        queryIntent.action = Intent.ACTION_MAIN
        queryIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        val manager: PackageManager = context.packageManager
        val result = manager.queryIntentActivities(queryIntent, PackageManager.MATCH_ALL)

        for (info in result) {
            // getApplicationInfo throws NameNotFoundException if the package disappears between
            // the query and this call.
            val ai = packageManager.getApplicationInfo(
                info.activityInfo.packageName,
                PackageManager.GET_META_DATA
            )
            // Skip this app's own background process
            if (info.activityInfo.processName != "com.galdalio.clash:background") {
                val appIcon = drawableToBase64(info.activityInfo.loadIcon(packageManager))
                // An entry is dropped only when the icon yields no drawable; the loop goes on with
                // the next activity.
                if(appIcon == null){
                    android.util.Log.i("LevelTST", "转换数据有问题！！")
                    continue
                }
                val appName = packageManager.getApplicationLabel(ai).toString()
                val appPackage = info.activityInfo.packageName
                // Every entry starts unticked; onResume ticks the ones that match the stored list.
                val appInfo = AppInfoEntity(appName, appPackage, appIcon, false)
                packages.add(appInfo)
            }
        }
        return packages
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_install_application)
        // LAYOUT_FULLSCREEN draws content under the status bar, which is why initView adds a top
        // margin to the app bar. LIGHT_STATUS_BAR switches the status bar icons to dark.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the dialog if the activity is destroyed while loading is still in progress.
        dismissLoading()
    }

    /**
     * The layout manager and adapter are set again on every onResume, then the loading dialog from
     * initView is closed.
     */
    private fun bindRecyclerView(activity: InstallApplicationActivity) {
        activity.rvIcon.layoutManager = LinearLayoutManager(activity)
        activity.rvIcon.adapter = activity.installApplicationAdapter
        activity.dismissLoading()
    }

    override fun onResume() {
        super.onResume()
        // The coroutine runs on the main dispatcher; only the package query moves to IO through
        // withContext, and the adapter and view updates come back on main.
        MainScope().launch {
            val appSettingInfo = MMKV.defaultMMKV()?.decodeString("appSettingInfo", "")
            if (appSettingInfo.isNullOrEmpty()) {
                val allLauncherIconPackages = withContext(Dispatchers.IO) { getAllLauncherIconPackages(this@InstallApplicationActivity) }
                // Reverses the order returned by the query, in both branches.
                allLauncherIconPackages.reverse()
                iaAdapter.setInstallApplicationList(allLauncherIconPackages,this@InstallApplicationActivity)
            } else {
                // The parsed names are added to the existing packageNames set rather than
                // replacing it, so names kept in memory from earlier taps remain.
                chosenApps = Gson().fromJson(MMKV.defaultMMKV()?.decodeString("appSettingInfo"), object : TypeToken<ArrayList<AppInfoEntity>>() {}.type)
                for (item in chosenApps) {
                    packageNames.add(item.packageName)
                }
                val allLauncherIconPackages = withContext(Dispatchers.IO) { getAllLauncherIconPackages(this@InstallApplicationActivity) }
                allLauncherIconPackages.reverse()
                // Rows are matched by both packageName and label. Example: stored [A, B] and a
                // 5-row list containing both gives two ticked rows and selectedTotal 2.
                for(appInfo in allLauncherIconPackages){
                    val iterator = chosenApps.iterator()
                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        if(appInfo.packageName == item.packageName&& appInfo.label == item.label){
                            appInfo.isChoose = true
                        }
                    }
                }
                selectedTotal = chosenApps.size
                iaAdapter.setInstallApplicationList(allLauncherIconPackages,this@InstallApplicationActivity)
                android.util.Log.i("levelInstall", "saveAppInfo:::"+chosenApps.size+", allLauncherIconPackages::::"+allLauncherIconPackages.size)
                // Example: 5 stored and 5 listed takes the all-selected state; 2 stored of 5 shows
                // the partial icon, and 0 stored leaves the header unchanged.
                if(allLauncherIconPackages.size == chosenApps.size){
                    allSelected = true
                    chooseNameView?.text = resources.getString(R.string.cancel)+resources.getString(R.string.SelectAll)
                    selectAllCheckBox?.setImageResource(R.drawable.ic_xianzhong)
                    selectedCount = chosenApps.size
                }else if(chosenApps.size > 0){
                    chooseNameView?.text = resources.getString(R.string.SelectAll)
                    selectAllCheckBox?.setImageResource(R.drawable.ic_xianzhongjian)
                }
            }
            // Binding the adapter, which shows the list just set, and dismissing the loading
            // dialog are done on the UI thread after the list has been filled.
            runOnUiThread {
                bindRecyclerView(this@InstallApplicationActivity)
            }
        }
    }

    /**
     * Returns the same adapter instance that initView wires up, and bindRecyclerView attaches that
     * instance to the RecyclerView.
     */
    val installApplicationAdapter: InstallApplicationAdapter
        get() {
            return iaAdapter
        }
}
