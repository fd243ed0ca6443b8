package com.caldefen.android.plyo.controllers.profile.my_locations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.caldefen.android.plyo.R

/**
 * The empty state of MyLocationsActivity (R.id.no_locations_fragment), shown in place of the list
 * when no location is saved. Its add button calls the activity's onAddLocationClicked through
 * android:onClick, because the list with its add row is hidden then.
 */
class NoLocationsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_no_locations, container, false)
    }

}
