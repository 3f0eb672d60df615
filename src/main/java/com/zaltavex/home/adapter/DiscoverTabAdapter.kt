/*
 * Supplies a pager with four fixed pages, each a DiscoverFragment built from a title string, a
 * subtitle string and a drawable chosen by page position. The pager asks getCount for the page
 * total and getItem for each page, and every getItem call builds a new fragment.
 */
package com.zaltavex.home.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zaltavex.home.R
import com.zaltavex.home.fragment.DiscoverFragment

class DiscoverTabAdapter(private var context: Context, fragmentManager: FragmentManager) : FragmentStatePagerAdapter(
    fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    //region Public

    override fun getItem(position: Int): Fragment {

        // These defaults apply to any position outside 0 to 3, giving an empty title and
        // description with the first drawable.
        var title = ""
        var desc = ""
        var image = R.drawable.discover0
        when (position) {
            0 -> {
                title = context.getString(R.string.discover_title0)
                desc = context.getString(R.string.discover_subtitle0)
                image = R.drawable.discover0
            }
            1 -> {
                title = context.getString(R.string.discover_title1)
                desc = context.getString(R.string.discover_subtitle1)
                image = R.drawable.discover1
            }
            2 -> {
                title = context.getString(R.string.discover_title2)
                desc = context.getString(R.string.discover_subtitle2)
                image = R.drawable.discover2
            }
            3 -> {
                title = context.getString(R.string.discover_title3)
                desc = context.getString(R.string.discover_subtitle3)
                image = R.drawable.discover3
            }
        }
        return DiscoverFragment.newInstance(title, desc, image)
    }

    /**
     * This count must match the four when branches above, or a higher position would show the
     * empty defaults.
     */
    override fun getCount() = 4

    //endregion
}
