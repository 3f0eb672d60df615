/*
 * Backs a pager with one PetFragment per cat, followed by a last page for adding a pet. The list
 * follows the same rebuild-or-update pattern as the feeder pager, and CatDbHelper reloads a single
 * cat for refreshData.
 */
package com.zaltavex.home.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zaltavex.home.db.CatDbHelper
import com.zaltavex.home.fragment.AddPetFragment
import com.zaltavex.home.fragment.PetFragment
import com.zaltavex.home.model.Cat

class PetsTabAdapter(fragmentManager: FragmentManager, private var pets: ArrayList<Cat>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var petFragmentsList = arrayListOf<Fragment>()
    val catDbHelper = CatDbHelper()

    init {
        updateList(pets)
    }

    fun updateList(petsUpdated: ArrayList<Cat>) {
        // If the size changes, all fragments are rebuilt. Otherwise each PetFragment gets the cat
        // whose id matches its petId, which takes one comparison per fragment and cat pair.
        if (petFragmentsList.size != petsUpdated.size) {
            petFragmentsList = arrayListOf()
            petsUpdated.forEach {
                val fragment = PetFragment.newInstance(it)
                petFragmentsList.add(fragment)
            }
        } else {
            petFragmentsList.forEach {
                petsUpdated.forEach { cat ->
                    if (it is PetFragment) {
                        if (it.petId == cat.id) {
                            it.updateData(cat)
                        }
                    }
                }
            }
        }
    }

    fun refreshData(position: Int) {
        // Both checks must pass before indexing: the position must lie inside pets and the
        // fragment list must not be empty. A cat that getCat does not find leaves the page
        // unchanged.
        if (position < pets.size && petFragmentsList.size > 0) {
            val fragment = petFragmentsList[position]
            if (fragment is PetFragment) {
                catDbHelper.getCat(fragment.petId)?.let {
                    fragment.updateData(it)
                }
            }
        }
    }

    override fun getItem(position: Int): Fragment {
        // Any position at or past the fragment count gives a new add-pet page.
        return if (position >= petFragmentsList.size) {
            AddPetFragment.newInstance()
        } else {
            petFragmentsList[position]
        }

    }

    /**
     * The count is one more than pets, for the add page at the end. pets here is the list passed
     * to the constructor.
     */
    override fun getCount() = pets.size + 1
}
