/*
 * Shows one feeder's stock, bowl and water levels and its connection status, and opens
 * FeederActivity when tapped. The feeder comes from the newInstance arguments on first creation
 * and from the bundle written by onSaveInstanceState after recreation. onViewCreated then calls
 * updateData, which the host may also call later to refresh the same view with newer data.
 */
package com.zaltavex.home.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zaltavex.home.R
import com.zaltavex.home.activity.FeederActivity
import com.zaltavex.home.activity.MainActivity
import com.zaltavex.home.model.Feeder
import com.zaltavex.home.util.UnitUtil

class FeederFragment : Fragment() {

	/**
	 * Set from feeder.id on each updateData call, and it stays 0 until the first call.
	 */
	var feederId: Int = 0
	lateinit var feeder: Feeder

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val v = inflater.inflate(R.layout.fragment_feeder, container, false)

		if (savedInstanceState == null)
			// The cast throws if the fragment was not built with newInstance, since the arguments
			// then hold no feeder.
			feeder = arguments?.get(ARG_FEEDER) as Feeder
		else feeder = savedInstanceState.getParcelable<Feeder>("feeder")!!
		return v
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The fragment's view is only set once onCreateView has returned.
		updateData(feeder)
	}

	override fun onSaveInstanceState(outState: Bundle) {
		outState.putParcelable("feeder", feeder)
		super.onSaveInstanceState(outState)
	}

	fun updateData(feeder: Feeder) {
		feederId = feeder.id

		// Integer math truncates, so foodLevel 1 with maxFoodLevel 3 gives 100 / 3 = 33, and
		// maxFoodLevel must be non-zero or the division throws.
		val dryFoodProgress = feeder.foodLevel * 100 / feeder.maxFoodLevel
		val dryFoodBowlProgress = feeder.foodPlateLevel * 100 / Feeder.MAX_FOOD_PLATE_LEVEL
		val waterProgress = feeder.waterLevel * 100 / Feeder.MAX_WATER_LEVEL

		// Each lookup goes through view?., so a call made while no view exists only updates
		// feederId.
		view?.findViewById<TextView>(R.id.feeder_name)?.let { it.text = feeder.name }
		view?.findViewById<ProgressBar>(R.id.dry_food_progress)?.let { it.progress = dryFoodProgress }
		view?.findViewById<ProgressBar>(R.id.dry_food_bowl_progress)?.let { it.progress = dryFoodBowlProgress }
		view?.findViewById<ProgressBar>(R.id.water_progress)?.let { it.progress = waterProgress }
		view?.findViewById<TextView>(R.id.dry_food_text)?.let { it.text = "$dryFoodProgress %" }
		view?.findViewById<TextView>(R.id.dry_food_bowl_text)?.let {
			// Unlike the percentage gauges, the bowl text shows the plate level as a weight
			// formatted by UnitUtil, followed by its unit suffix.
			it.text = String.format("%s " + UnitUtil.getSmallWeightSuffix(context),
				UnitUtil.getSmallWeightValueString(context, feeder.foodPlateLevel.toDouble()))
		}
		view?.findViewById<TextView>(R.id.water_text)?.let { it.text = "$waterProgress %" }

		// Unknown status values fall back to the same icon as OFFLINE.
		val drawable = when (feeder.status) {
			Feeder.FEEDER_MODE_OFFLINE -> R.drawable.ic_wifi_off
			Feeder.FEEDER_MODE_DEGRADED -> R.drawable.ic_battery
			Feeder.FEEDER_MODE_ONLINE -> R.drawable.ic_wifi_on
			Feeder.FEEDER_MODE_FLASHING -> R.drawable.ic_flashing
			else -> R.drawable.ic_wifi_off
		}

		// Each gauge, title, text and line is enabled only for ONLINE, so DEGRADED and FLASHING
		// look the same as OFFLINE here.
		view?.findViewById<ProgressBar>(R.id.dry_food_progress)?.let { it.isEnabled = feeder.status == Feeder.FEEDER_MODE_ONLINE }
		view?.findViewById<ProgressBar>(R.id.dry_food_bowl_progress)?.let { it.isEnabled = feeder.status == Feeder.FEEDER_MODE_ONLINE }
		view?.findViewById<ProgressBar>(R.id.water_progress)?.let { it.isEnabled = feeder.status == Feeder.FEEDER_MODE_ONLINE }
		view?.findViewById<TextView>(R.id.dry_food_title)?.let { it.isEnabled = feeder.status == Feeder.FEEDER_MODE_ONLINE }
		view?.findViewById<TextView>(R.id.dry_food_bowl_title)?.let { it.isEnabled = feeder.status == Feeder.FEEDER_MODE_ONLINE }
		view?.findViewById<TextView>(R.id.water_title)?.let { it.isEnabled = feeder.status == Feeder.FEEDER_MODE_ONLINE }
		view?.findViewById<TextView>(R.id.dry_food_text)?.let { it.isEnabled = feeder.status == Feeder.FEEDER_MODE_ONLINE }
		view?.findViewById<TextView>(R.id.dry_food_bowl_text)?.let { it.isEnabled = feeder.status == Feeder.FEEDER_MODE_ONLINE }
		view?.findViewById<TextView>(R.id.water_text)?.let { it.isEnabled = feeder.status == Feeder.FEEDER_MODE_ONLINE }
		view?.findViewById<ImageView>(R.id.stock_line)?.let { it.isEnabled = feeder.status == Feeder.FEEDER_MODE_ONLINE }
		view?.findViewById<ImageView>(R.id.plate_line)?.let { it.isEnabled = feeder.status == Feeder.FEEDER_MODE_ONLINE }
		view?.findViewById<ImageView>(R.id.water_line)?.let { it.isEnabled = feeder.status == Feeder.FEEDER_MODE_ONLINE }

		// Uses the relative end slot, so the status icon follows the name in the reading
		// direction.
		view?.findViewById<TextView>(R.id.feeder_name)?.let { it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable, 0) }

		// The listener is replaced on each call and uses that call's feeder, and the cast requires
		// the host activity to be MainActivity.
		view?.setOnClickListener {
			FeederActivity.startActivity(context, feeder.id)
			(activity as MainActivity).currentFeeder = feeder.id
		}
	}

	companion object {

		val ARG_FEEDER = "feeder"

		fun newInstance(feeder: Feeder): Fragment {
			val bundle = Bundle()
			bundle.putParcelable(ARG_FEEDER, feeder)
			val fragment = FeederFragment()
			fragment.arguments = bundle

			return fragment
		}
	}

}
