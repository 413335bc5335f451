package com.galdalio.clash.view.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class MainVPAdapter(
    var mDatas: List<Fragment>, fragmentManager: FragmentManager,
    lifecycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifecycle) {
    /**
     * The page count follows mDatas, so replacing mDatas without notifying leaves the pager out of
     * step.
     */
    override fun getItemCount(): Int {
        return mDatas.size
    }

    /**
     * Returns the instance held in the list instead of building a new one. Each position maps to
     * one stored fragment.
     */
    override fun createFragment(position: Int): Fragment {
        return mDatas[position]

    }
}
