/*
 * Shows one discover card, where newInstance packs a title, subtitle and image resource id into
 * the arguments bundle and onCreateView reads them back under the same ARG_ keys to fill the
 * inflated view.
 */
package com.zaltavex.home.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zaltavex.home.R

class DiscoverFragment : Fragment() {
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val v = inflater.inflate(R.layout.fragment_discover, container, false)

		// Initialise data
		val title = arguments?.getString(ARG_TITLE)
		val subtitle = arguments?.getString(ARG_SUBTITLE)
		// This is null only when there is no arguments bundle, and a bundle that lacks the key
		// gives 0 instead.
		val image = arguments?.getInt(ARG_IMAGE)

		// Set data
		v.findViewById<TextView>(R.id.title_text).text = title
		v.findViewById<TextView>(R.id.subtitle_text).text = subtitle
		if (image != null) v.findViewById<ImageView>(R.id.image).setImageResource(image)

		return v
	}

	companion object {

		val ARG_TITLE = "title"
		val ARG_SUBTITLE = "subtitle"
		val ARG_IMAGE = "image"


		/**
		 * Use this rather than the constructor, since onCreateView takes all its content from the
		 * arguments.
		 */
		fun newInstance(title: String, subtitle: String, image: Int): Fragment {
			val bundle = Bundle()
			bundle.putString(ARG_TITLE, title)
			bundle.putString(ARG_SUBTITLE, subtitle)
			bundle.putInt(ARG_IMAGE, image)
			val fragment = DiscoverFragment()
			fragment.arguments = bundle

			return fragment
		}
	}

}
