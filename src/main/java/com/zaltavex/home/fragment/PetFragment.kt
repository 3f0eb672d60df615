/*
 * Shows one cat's card: its name, its photo, and today's food (and water) totals against a
 * seven-day figure. The cat comes from the fragment arguments on first creation and from saved
 * state after recreation. A broadcast receiver is registered in onCreateView and removed in
 * onDestroyView; while active, it reloads the cat from the database and calls updateData again.
 * updateData starts two asynchronous aggregate requests, and display draws only once both results
 * are stored. Tapping the card opens either the new-cat dialog or the cat's detail screen, and
 * records the cat as the activity's current pet.
 */
package com.zaltavex.home.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zaltavex.home.R
import com.zaltavex.home.activity.MainActivity
import com.zaltavex.home.activity.PetActivity
import com.zaltavex.home.chart.PetBarChartHelper
import com.zaltavex.home.db.CatDbHelper
import com.zaltavex.home.listener.AggregateListener
import com.zaltavex.home.listener.SelectCatListener
import com.zaltavex.home.model.Aggregate
import com.zaltavex.home.model.Cat
import com.zaltavex.home.util.AggregateUtil
import com.zaltavex.home.util.AlertUtil
import com.zaltavex.home.util.DateUtil
import com.zaltavex.home.util.ImageUtil
import com.zaltavex.home.util.NotificationUtil
import com.zaltavex.home.util.StringUtil
import com.zaltavex.home.util.UnitUtil
import com.zaltavex.home.view.CircleProgressView
import java.util.TimeZone

class PetFragment : Fragment() {
    companion object {
        val ARG_PET = "pet"
        /**
         * Parcels the cat into the arguments bundle under ARG_PET, which onCreateView reads when
         * there is no saved state.
         */
        fun newInstance(pet: Cat): Fragment {
            val bundle = Bundle()
            bundle.putParcelable(ARG_PET, pet)
            val fragment = PetFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    lateinit var cat: Cat
    var petId = 0
    lateinit var br: BroadcastReceiver
    private var aggregateToday: Aggregate? = null
    private var aggregate7days: Aggregate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pet, container, false)
        // Saved state wins over the arguments, so a cat reloaded by the receiver survives
        // recreation instead of reverting to the original argument. Both casts throw if the stored
        // value is absent or not a Cat.
        this.cat = if (savedInstanceState == null) {
            arguments?.get(ARG_PET) as Cat
        } else {
            savedInstanceState.getParcelable<Parcelable>("cat")!! as Cat
        }
        petId = this.cat.id
        // Reloads the cat from the database whenever cat data changes
        br = object : BroadcastReceiver() {
            override fun onReceive(context: Context, i: Intent) {
                Log.d("******", "onReceive C")
                // Looks the cat up by the fragment's current id; a null result leaves the
                // displayed cat unchanged.
                val cat = CatDbHelper().getCat(this@PetFragment.cat.id)
                if (cat != null) {
                    this@PetFragment.cat = cat
                    updateData(this@PetFragment.cat)
                }
            }
        }
        // Paired with the unregister in onDestroyView, so the receiver lives exactly as long as
        // the view.
        activity?.registerReceiver(br, IntentFilter("com.feliway.home.cats"))
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // For a new cat, the existing cat picked in the dialog is associated with this
                // card's tag; otherwise the detail screen opens by id. The cast below requires the
                // host to be MainActivity.
                if (cat.new) {
                    NotificationUtil.openNewCatDialog(activity, object : SelectCatListener {
                        override fun onSelect(cat: Cat) {
                            NotificationUtil.associateCat(context, cat, this@PetFragment.cat.tag)
                        }
                    })
                } else {
                    PetActivity.startActivity(context, cat.id)
                }
                (activity as MainActivity).currentPet = cat.id
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first load waits for the view: updateData draws nothing while getView() is null.
        updateData(cat)
    }

    override fun onDestroyView() {
        activity?.unregisterReceiver(br)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("cat", cat)
        super.onSaveInstanceState(outState)
    }

    fun updateData(cat: Cat) {
        // Returns before starting any requests when there is no view, so calls arriving early or
        // after teardown do nothing.
        if (view == null) {
            return
        }
        petId = cat.id
        if (cat.name.isNullOrEmpty()) {
            view?.findViewById<TextView>(R.id.pet_name)?.text = getString(R.string.NEW_CAT_title)
        } else {
            view?.findViewById<TextView>(R.id.pet_name)?.text = cat.name
        }
        // The literal string "null" is treated like a missing image and gets the default icon.
        if (cat.image == null || "null" == cat.image) {
            view?.findViewById<ImageView>(R.id.profile_image)?.setImageResource(R.drawable.ic_cat)
        } else {
            ImageUtil.displayImage(context, cat.image, view?.findViewById(R.id.profile_image))
        }
        val dateend = DateUtil.getTodayBigFormat()
        val datebegin = DateUtil.getTodayBeginBigFormat()
        // The weekly request spans datebeginweek up to datebegin, so it ends where the today
        // request starts.
        val datebeginweek = DateUtil.getDaysAgoBeginBigFormat(7)
        val timezone = TimeZone.getDefault().id
        AggregateUtil.getAggregateToday(context, cat.id, datebegin, dateend, timezone, object : AggregateListener {
            override fun onGet(aggregate: Aggregate?) {
                // Results can arrive in either order; each callback stores its own field and calls
                // display. The fields keep their old values between reloads, so on a later
                // updateData, display can draw as soon as either new result arrives.
                aggregateToday = aggregate
                display()
            }

            override fun onError(message: String?) {
                AlertUtil.showError(activity, StringUtil.getError(activity, message), cat.id.toString())
            }
        })
        AggregateUtil.getAggregate7(context, cat.id, datebeginweek, datebegin, timezone, object : AggregateListener {
            override fun onGet(aggregate: Aggregate?) {
                aggregate7days = aggregate
                display()
            }

            override fun onError(message: String?) {
                AlertUtil.showError(activity, StringUtil.getError(activity, message), cat.id.toString())
            }
        })
    }

    private fun display() {
        // Draws nothing until both aggregates have been received at least once.
        if ((aggregate7days != null) && (aggregateToday != null)) {
            // With showWater, both circles take the seven-day averages as maximum and today's sums
            // as value; otherwise only food is shown, as formatted weight text plus a bar. For
            // example, an average of 120 and today's 90 fills the bar to 90 of 120.
            if (PetBarChartHelper.showWater) {
                view?.findViewById<CircleProgressView>(R.id.food_circle)?.setMax(aggregate7days!!.averageFood)
                view?.findViewById<CircleProgressView>(R.id.food_circle)?.setValue(aggregateToday!!.sumFood)
                view?.findViewById<CircleProgressView>(R.id.water_circle)?.setMax(aggregate7days!!.averageWater)
                view?.findViewById<CircleProgressView>(R.id.water_circle)?.setValue(aggregateToday!!.sumWater)
            } else {
                view?.findViewById<TextView>(R.id.value_text)?.setText(UnitUtil.getSmallWeightValueString(context, aggregateToday!!.sumFood.toDouble()) + UnitUtil.getSmallWeightSuffix(context))
                view?.findViewById<ProgressBar>(R.id.food_progress)?.setMax(aggregate7days!!.averageFood)
                view?.findViewById<ProgressBar>(R.id.food_progress)?.progress = aggregateToday!!.sumFood
            }
        }
    }
}
