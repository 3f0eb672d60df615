/*
 * Shows the stored cats in a ViewPager with a tab bar: one blank tab per cat, plus one extra tab
 * at the end. onCreateView registers a broadcast receiver, then calls displayView to build the
 * pager, adapter and listeners, and then displayCats to fill the tabs. displayView must run first,
 * because displayCats uses the lateinit fields it sets. Each broadcast runs displayCats again, and
 * onDestroyView unregisters the receiver.
 */
package com.zaltavex.home.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.R
import com.zaltavex.home.activity.MainActivity
import com.zaltavex.home.adapter.PetsTabAdapter
import com.zaltavex.home.analytics.Screen
import com.zaltavex.home.db.CatDbHelper
import com.zaltavex.home.model.Cat

class PetsFragment : Fragment() {
    lateinit var petsViewPager: ViewPager
    lateinit var petsTabLayout: TabLayout
    lateinit var petsAdapter: PetsTabAdapter
    lateinit var br:BroadcastReceiver

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_pets, container, false)

        // Screen view
        (activity?.application as FeliwayHome).analyticsHelper.logScreen(Screen.PETS)


        // Registered on the host activity, so it lives beyond this view; onDestroyView must
        // unregister it.
        br = object : BroadcastReceiver() {
            // Reload the cats when the cat list changes
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("******", "onReceive C")
                displayCats()
            }
        }

        activity?.registerReceiver(br, IntentFilter("com.feliway.home.cats"))


        displayView(view)
        displayCats()

        return view
    }

    private fun displayView(view: View?) {
        if(view == null) {
            Log.d("******", "displayCats null")
            return
        }
        // Retrieve all cats
        val catDbHelper:CatDbHelper? = if(context != null) CatDbHelper() else null
        // The list is null only when there is no context, and the !! below then throws.
        val cats: ArrayList<Cat>? = catDbHelper?.getAllCats()

        // Retrive viewPager
        petsViewPager = view.findViewById(R.id.petsViewPager)

        // Retrieve tabLayout
        petsTabLayout = view.findViewById(R.id.petsTabLayout)
        petsTabLayout.tabGravity = TabLayout.GRAVITY_CENTER

        // Create adapter
        petsAdapter = PetsTabAdapter(childFragmentManager, cats!!)

        //Set adapter to viewPager
        petsViewPager.adapter = petsAdapter

        // Handle changes
        petsViewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(petsTabLayout))
        // Swipes update the tab through the page listener, and tab taps move the pager here, so
        // both stay on the same index.
        petsTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                petsViewPager.currentItem = tab.position
                petsAdapter.refreshData(tab.position)
            }

        })

    }

    /**
     * Unregisters the receiver registered in onCreateView, before the view is torn down.
     */
    override fun onDestroyView() {
        activity?.unregisterReceiver(br)
        super.onDestroyView()
    }

    private fun displayCats() {
        // Retrieve all cats
        val catDbHelper:CatDbHelper? = if(context != null) CatDbHelper() else null
        val cats: ArrayList<Cat>? = catDbHelper?.getAllCats()

        // Update adapter data
        if (cats != null) {
            petsAdapter.updateList(cats)
        }

        // Refresh tab layout
        petsTabLayout.removeAllTabs()

        if (cats == null){
            throw NullPointerException()
        }
        // Add new tabs
        for (cat in cats) {
            // With 3 cats this adds 3 tabs, and the line after it adds a 4th, giving cats.size +
            // 1.
            petsTabLayout.addTab(petsTabLayout.newTab())
        }
        // Add pet tab
        petsTabLayout.addTab(petsTabLayout.newTab())

        val currentPet = (activity as MainActivity).currentPet

        // A new adapter is made and displayCats runs again, and the recursion ends only once the
        // adapter count equals cats.size + 1, e.g. 4 for 3 cats.
        if(petsViewPager.adapter == null ||  petsViewPager.adapter!!.count != cats.size + 1) {
            petsAdapter = PetsTabAdapter(childFragmentManager, cats)
            petsViewPager.adapter = petsAdapter
            displayCats()
        }

        // Zero means no pet is chosen. Otherwise indexOf matches a Cat that has only its id set,
        // so the result depends on how Cat compares, and no match gives -1.
        if(currentPet != 0){
            val cat = Cat()
            cat.id = currentPet
            petsViewPager.currentItem = cats.indexOf(cat)
        }


    }

}
