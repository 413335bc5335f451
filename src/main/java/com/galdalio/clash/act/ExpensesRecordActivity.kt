/*
 * Shows the user's expense records as a paged list backed by ExpensesRecordVM. Pull-to-refresh
 * resets the shared pageInfo and fetches again, and the adapter's load-more module asks for the
 * next page as the list scrolls. onStart also fetches while the first page is still missing.
 * Results come back through the httpLoading, httpFailure and httpSuccess overrides, which act only
 * on EXPENSES_RECORD. httpSuccess is the only place pageInfo advances, so the page moves forward
 * only after a non-empty page has been shown.
 */
package com.galdalio.clash.act

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ExpensesRecord
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.ExpensesRecordAdapter

class ExpensesRecordActivity : BaseActivity() {






    private lateinit var expensesRecordVM: ExpensesRecordVM


    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var expensesRecordRv: RecyclerView
    private lateinit var expensesRecordAdapter: ExpensesRecordAdapter
    /**
     * Shared page cursor: reset by reloadFirstPage, read by every request and advanced only in
     * httpSuccess. isFirstPage decides whether rows are replaced or appended and whether the swipe
     * spinner is touched.
     */
    private val pageInfo: PageInfo = PageInfo()

    private lateinit var aiBack: AppCompatImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expenses_record)
        expensesRecordVM = ViewModelProvider(this).get(ExpensesRecordVM::class.java)
        observe(this, expensesRecordVM)
        initViews()
        initAdapter()
        initSwipeLayout()
        initLoadMore()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart but fetches only until the first page has landed; later pages
        // come from load-more and pull-to-refresh.
        if (pageInfo.isFirstPage()) fetchRecords()



    }

    private fun initViews() {
        swipeLayout = findViewById(R.id.swipeLayout)
        expensesRecordRv = findViewById(R.id.rv_expenses_record)
        expensesRecordRv.layoutManager = LinearLayoutManager(this)


        aiBack = findViewById(R.id.aiBack)

// 设置点击事件监听器
        aiBack.setOnClickListener {
            finish() // 关闭当前 Activity
        }
    }

    private fun initAdapter() {
        expensesRecordAdapter = ExpensesRecordAdapter()
        expensesRecordAdapter.animationEnable = true
        expensesRecordRv.adapter = expensesRecordAdapter
    }

    private fun initSwipeLayout() {
        swipeLayout.setColorSchemeColors(Color.rgb(0x2f, 0xdf, 0xbd))
        swipeLayout.setOnRefreshListener {
            reloadFirstPage()
        }
    }

    private fun initLoadMore() {
        expensesRecordAdapter.loadMoreModule.setOnLoadMoreListener {
            loadNextPage()
        }
        expensesRecordAdapter.loadMoreModule.isAutoLoadMore = true
        expensesRecordAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false

    }

    private fun reloadFirstPage() {
        // Load-more stays off while the first page is refetched, so a scroll cannot request a page
        // with the just-reset cursor. httpSuccess turns it back on.
        expensesRecordAdapter.loadMoreModule.isEnableLoadMore = false

        pageInfo.reset()
        fetchRecords()
    }

    /**
     * Same request as fetchRecords; the page number is whatever httpSuccess left in pageInfo after
     * the previous page.
     */
    private fun loadNextPage() {

        expensesRecordVM.getExpensesRecord(pageInfo)
    }

    fun fetchRecords() {

        expensesRecordVM.getExpensesRecord(pageInfo)

    }



    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when (httpStatus.reqType) {
            HttpReqType.EXPENSES_RECORD -> {
                // Only a first-page request shows the swipe spinner; later pages leave it alone.
                if (pageInfo.isFirstPage()) {
                    swipeLayout.isRefreshing = true
                }

            }
            else -> {}


        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.EXPENSES_RECORD -> {
                if (pageInfo.isFirstPage()) {
                    swipeLayout.isRefreshing = false
                }


                // pageInfo is not advanced here, so the next attempt asks for the same page again.
                RxToast.error(getResources().getString(R.string.AAEr))
                expensesRecordAdapter.loadMoreModule.loadMoreFail()


            }
            else -> {}


        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.EXPENSES_RECORD -> {
                if (pageInfo.isFirstPage()) {
                    swipeLayout.isRefreshing = false
                }


                expensesRecordAdapter.loadMoreModule.isEnableLoadMore = true

                val rsp = httpStatus.rsp
                if (rsp is ExpensesRecordRsp) {
                    // Only code "1000" is handled as a result; any other code shows the code and
                    // message and fails the load-more. Responses of another type are ignored.
                    if (rsp.code == "1000") {
                        if (rsp.data != null) {
                            val expensesRecords =
                                rsp.data?.expensesRecords
                            if (!expensesRecords.isNullOrEmpty()) {
                                // The first page replaces the adapter's list, so a refresh drops
                                // old rows; later pages are appended.
                                if (pageInfo.isFirstPage()) {
                                    expensesRecordAdapter.setNewInstance(
                                        expensesRecords as MutableList<ExpensesRecord>)
                                } else {
                                    expensesRecordAdapter.addData(expensesRecords)
                                }
                                pageInfo.nextPage()

                                // The view model asks for 5 records per page, so a short page
                                // means the end. For example, 3 records calls loadMoreEnd, while a
                                // full 5 calls loadMoreComplete and lets the next scroll request
                                // another page.
                                if (expensesRecords.size < 5) {
                                    expensesRecordAdapter.loadMoreModule.loadMoreEnd()
                                } else {
                                    expensesRecordAdapter.loadMoreModule.loadMoreComplete()
                                }
                            } else {

                                // An empty list also ends load-more, without advancing the page.
                                expensesRecordAdapter.loadMoreModule.loadMoreEnd()

                            }
                        } else {
                            // Null data finishes this load without ending the list or advancing
                            // the page.
                            expensesRecordAdapter.loadMoreModule.loadMoreComplete()

                        }
                    } else {

                        RxToast.error(rsp.code + rsp.message)
                        expensesRecordAdapter.loadMoreModule.loadMoreFail()
                    }
                }
            }
            else -> {}




        }
    }

}
