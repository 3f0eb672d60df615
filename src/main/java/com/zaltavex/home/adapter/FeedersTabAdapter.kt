/*
 * Backs a pager with one FeederFragment per feeder, followed by a last page for adding a feeder.
 * updateList keeps the fragment list in step with the feeder list: it rebuilds the list when the
 * size changes and otherwise pushes new data into the existing fragments. refreshData reloads a
 * single page's feeder through FeederDbHelper.
 */
package com.zaltavex.home.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zaltavex.home.db.FeederDbHelper
import com.zaltavex.home.fragment.AddFeederFragment
import com.zaltavex.home.fragment.FeederFragment
import com.zaltavex.home.model.Feeder

class FeedersTabAdapter(fragmentManager: FragmentManager, private var feeders: ArrayList<Feeder>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var feederFragmentsList = arrayListOf<Fragment>()
    val feederDbHelper = FeederDbHelper()

    init {
        updateList(feeders)
    }

    fun updateList(feedersUpdated: ArrayList<Feeder>) {
        feeders = feedersUpdated
        // When the count changes, every fragment is rebuilt. When the count is equal, the
        // fragments are kept and matched to feeders by id, so the pages keep their old order even
        // if the feeders were reordered.
        if (feederFragmentsList.size != feedersUpdated.size) {
            feederFragmentsList = arrayListOf()
            feedersUpdated.forEach {
                val fragment = FeederFragment.newInstance(it)
                feederFragmentsList.add(fragment)
            }
        } else {
            feederFragmentsList.forEach {
                feedersUpdated.forEach { feeder ->
                    if (it is FeederFragment) {
                        if (it.feederId == feeder.id) {
                            it.updateData(feeder)
                        }
                    }
                }
            }
        }
    }

    override fun getItem(position: Int): Fragment {
        // A position past the last feeder gives a new add page; for example, position 2 with two
        // feeders.
        return if (position >= feederFragmentsList.size) {
            AddFeederFragment.newInstance()
        } else {
            feederFragmentsList[position]
        }
    }

    /**
     * Counted from the feeders of the last updateList, plus one for the add page.
     */
    override fun getCount() = feeders.size + 1

    fun refreshData(position: Int) {
        // A position at or past feeders.size is the add page, which has no feeder to reload. A
        // null result from getFeeder leaves the fragment unchanged.
        if (position < feeders.size) {
            val fragment = feederFragmentsList[position]
            if (fragment is FeederFragment) {
                feederDbHelper.getFeeder(fragment.feederId)?.let {
                    fragment.updateData(it)
                }
            }
        }
    }
}
