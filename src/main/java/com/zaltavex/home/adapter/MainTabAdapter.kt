/*
 * Supplies the main pager's pages by position: home, then pets, then settings, with any other
 * position falling back to a new HomeFragment. The page count comes from totalTabs given to the
 * constructor, not from these three cases.
 */
package com.zaltavex.home.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zaltavex.home.fragment.HomeFragment
import com.zaltavex.home.fragment.PetsFragment
import com.zaltavex.home.fragment.SettingsFragment

class MainTabAdapter(private val context: Context, fm: FragmentManager, private var totalTabs: Int) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    //region Public

    override fun getItem(position: Int): Fragment {

        return when (position) {
            0 -> HomeFragment()
            1 -> PetsFragment()
            2 -> SettingsFragment()
            else -> {
                HomeFragment()
            }
        }
    }

    override fun getCount(): Int {
        return totalTabs
    }

    //endregion
}
