package com.galdalio.clash.view.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class MainVPAdapter(
    var fragments: List<Fragment>, fragmentManager: FragmentManager,
    lifecycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifecycle) {
    /**
     * The page count follows fragments, so replacing fragments without notifying leaves the pager out of
     * step.
     */
    override fun getItemCount(): Int {
        return fragments.size
    }

    /**
     * Returns the instance held in the list instead of building a new one. Each position maps to
     * one stored fragment.
     */
    override fun createFragment(position: Int): Fragment {
        return fragments[position]

    }
}
