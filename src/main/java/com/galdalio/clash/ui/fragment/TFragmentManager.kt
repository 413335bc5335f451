/*
 * Swaps fragments into one container view by replacing what it holds, either by tab index through
 * an instance or through static helpers. An instance keeps a fixed list of fragments and the index
 * of the one last shown, and construction shows index 0 when the list has entries. The helpers
 * taking a FragmentManager, and showFragmentLazy, commit a replace and then call
 * onHiddenChanged(true) followed by onHiddenChanged(false). The showFragment overloads taking an
 * activity only commit.
 */
package com.galdalio.clash.ui.fragment

import android.app.Activity
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class TFragmentManager(
    // AppCompatActivity.getSupportFragmentManager
    private val mFragmentManager: FragmentManager,
    @IdRes private val mContainerViewId: Int,
    private val mFragments: List<Fragment>,
) {

    /**
     * Index into mFragments of the fragment last shown. It stays 0 for an empty list, where
     * getCurrentFragment throws.
     */
    var currentTab = 0 // 标识位
        private set

    init { // 显示集合中第一个 [Fragment]
        if (mFragments.isNotEmpty()) setFragments(0)
    }

    fun getCurrentFragment(): Fragment = mFragments[currentTab]

    /**
     * An out-of-range index throws on the list lookup before any transaction starts, so currentTab
     * is left unchanged. The index is stored only after the replace has been scheduled.
     */
    fun setFragments(index: Int) {
        val fragment = mFragments[index]
        // 显示
        showFragment(mFragmentManager, fragment, mContainerViewId)
        // 更新下标
        currentTab = index
    }

    companion object {

        fun showFragment(fragmentActivity: FragmentActivity, fragment: Fragment?, containerViewId: Int) {
            // FragmentTransaction ft 事物
            // 1.得到FragmentManager
            val fm: FragmentManager = fragmentActivity.supportFragmentManager
            // 2.开启事务
            val ft: FragmentTransaction = fm.beginTransaction()

            // A null fragment throws here via !!, before any commit.
            ft.replace(containerViewId, fragment!!)//将某个控件把它替换成fragment

            ft.commit()//提交事物
        }

        /*** Activity中使用 */
        fun showFragmentLazy(fragmentActivity: FragmentActivity, fragmentLazy: FragmentLazy, containerViewId: Int) {

            // 1.得到FragmentManager
            val fm: FragmentManager = fragmentActivity.supportFragmentManager

            // 2.开启事务
            fm.beginTransaction().replace(containerViewId, fragmentLazy)
                .commit()

            // commit only schedules the replace, so this hidden-then-visible pair runs on the
            // fragment before the transaction executes.
            fragmentLazy.onHiddenChanged(true)

            fragmentLazy.onHiddenChanged(false)
        }

        /** Fragment中使用 */
        fun showFragmentLazy(fragmentManager: FragmentManager, fragmentLazy: FragmentLazy, containerViewId: Int) {
            // 1.开启事务
            fragmentManager.beginTransaction()
                .replace(containerViewId, fragmentLazy)
                .commit()

            fragmentLazy.onHiddenChanged(true)
            fragmentLazy.onHiddenChanged(false)
        }

        /** Fragment中使用 */
        fun showFragment(fragmentManager: FragmentManager, fragment: Fragment, containerViewId: Int) {
            // 1.开启事务
            fragmentManager.beginTransaction()
                .replace(containerViewId, fragment)//将某个控件把它替换成fragment
                .commit()//提交事物

            fragment.onHiddenChanged(true)
            fragment.onHiddenChanged(false)
        }

        /*** 使用过时的Fragment */
        fun showFragment(activity: Activity, fragment: android.app.Fragment?, containerViewId: Int) {
            // FragmentTransaction ft 事物
            // 1.得到FragmentManager
            val fm = activity.fragmentManager
            // 2.开启事务
            val ft = fm.beginTransaction()
            //3.替换或者添加Frament当前活动中的内容部分帧布局(有视图的控件)
            ft.replace(containerViewId, fragment)//将某个控件把它替换成fragment
            //4,提交
            ft.commit()//提交事物
        }
    }
}
