package com.zaltavex.home.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.zaltavex.home.R
import com.zaltavex.home.activity.AddDeviceActivity

/**
 * Last page of the feeders pager: a single tappable layout that opens AddDeviceActivity to pair a
 * feeder.
 */
class AddFeederFragment : Fragment() {

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val v = inflater.inflate(R.layout.fragment_add_feeder, container, false)
		val addLayout = v.findViewById<LinearLayout>(R.id.add_layout)
		addLayout.setOnClickListener { AddDeviceActivity.startActivity(context) }
		return v
	}


	companion object {

		/**
		 * Takes no arguments; the view has no per-instance data.
		 */
		fun newInstance(): Fragment {
			return AddFeederFragment()
		}
	}

}
