package com.caldefen.android.plyo.controllers.profile.my_locations

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.inheritable.SearchBarActivity
import com.caldefen.android.plyo.models.realm.RealmLocation

/**
 * Lists nearby locations filtered by the search bar, pulsing a loading circle until locations are
 * available.
 */
class AddLocationsActivity : SearchBarActivity() {

    /*
    *  * * * * * * * * * * * *
    *      Variables
    *  * * * * * * * * * * * *
    */
    var matching_locations: ArrayList<RealmLocation> = ArrayList()
    /**
     * Null until startLoadingPulser runs, which is why it is cancelled with a safe call.
     */
    var pulsate : ObjectAnimator?=null

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: AddLocationsRecyclerAdapter

    /*
    *  * * * * * * * * * * * *
    *        Setup
    *  * * * * * * * * * * * *
    */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_locations)
        //Keep track that we're not editing My Locations
        RealmLocation.is_editing_my_locations = false
        //Associate our recyclerview and layout manager.
        linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val recycler_view = findViewById<RecyclerView>(R.id.add_locations_recyclerview)
        // The layout manager is set once here; only the adapter is swapped later.
        recycler_view.setLayoutManager(linearLayoutManager)
        //Start the loading animation on the recycler view
        startLoadingPulser()
        //If nearby locations haven't been loaded yet, request them
        if (RealmLocation.nearby_locations.isEmpty()) {
            // Nothing is shown in this branch, so the pulser keeps running until reloadLocations
            // runs with locations or downloaded_nearby_locations is set.
            CaldeFen.mCaldeFen.location_manager.requestLocationForNearbyGyms()
        } else {
            //If nearby_locations is initialized and not empty, display them
            reloadLocations()
        }
        //Set the hint text
        val search_EditText = findViewById<EditText>(R.id.search_editText)
        search_EditText.hint = "Search for a location"
    }

    override fun onDestroy() {
        // The pulser repeats without end, so it is cancelled when the screen goes.
        pulsate?.cancel()
        super.onDestroy()
    }

    /*  COMMUNICATION WITH PLYOAPPLICATION
    * * * * * * * * * * * * * * * * * * * * *
    *   Function: reloadLocations(...)
    *       Use: called by model update. More options can be loaded that weren't there before (based on nearby loc. memory)
    * * * * * * * * * * * * * * * * * * * * */
    fun reloadLocations() {
        // Goes through the search path so refreshed data stays filtered by whatever text is
        // already typed.
        reloadDataBasedOnSearch()
    }

    /*  Display a pulsating circle until we finish loading nearby locations
     *  * * * * * * * * * * * * * * * * * * * * *
     *      Function: startLoadingPulser()
     *          Use: the gyms are being fetched, but we want some sort of animation to show.
     *  * * * * * * * * * * * * * * * * * * * * */
    fun startLoadingPulser() {
        // Scale starts at 0 so every pulse grows outward from nothing.
        findViewById<View>(R.id.loading_pulser_view).setScaleX(0f)
        findViewById<View>(R.id.loading_pulser_view).setScaleY(0f)

        // With one value per property, each pulse animates from the current values (scale 0,
        // current alpha) to full size while fading to transparent, so the circle grows and
        // vanishes.
        pulsate = ObjectAnimator.ofPropertyValuesHolder(findViewById<View>(R.id.loading_pulser_view),
        PropertyValuesHolder.ofFloat("scaleX", 1f),
        PropertyValuesHolder.ofFloat("scaleY", 1f),
        PropertyValuesHolder.ofFloat("alpha", 0f))


        // Each pulse lasts 2000 ms and repeats until endLoadingPulser cancels it.
        pulsate?.duration = 2000
        pulsate?.repeatCount = ObjectAnimator.INFINITE
        pulsate?.interpolator = DecelerateInterpolator()
        pulsate?.start()
    }

    /*  Stop the loading animation once nearby locations begin displaying
     *  * * * * * * * * * * * * * * * * * * * * *
     *      Function: endLoadingPulser()
     *          Use: once we finish fetching gyms, remove the loading animation
     *  * * * * * * * * * * * * * * * * * * * * */
    fun endLoadingPulser() {
        //If there was an animation, stop it.
        pulsate?.cancel()
        //Remove the view
        findViewById<View>(R.id.loading_pulser_view).visibility = View.INVISIBLE
    }

    /*  OVERRIDE: reload data based on search for this activity
     *  * * * * * * * * * * * * * * * * * * * * *
     *      Function: reloadDataBasedOnSearch()
     *          Use: override to allow reloading the data
     *  * * * * * * * * * * * * * * * * * * * * */
    override fun reloadDataBasedOnSearch() {
        reloadMatchNearbyLocations()
    }

    /*
     *  * * * * * * * * * * * * * * * * * * * * *
     *      Function: reloadMatchNearbyLocations()
     *          Use: show the nearby locations matching the text typed in the EditText.
     *                  With nothing typed, show all gyms nearby, based on nearby_locations[].
     *  * * * * * * * * * * * * * * * * * * * * */
    private fun reloadMatchNearbyLocations() {
        //Get the search_text, check if it's empty
        val search_EditText = findViewById<EditText>(R.id.search_editText)
        // With empty text, matching_locations becomes the shared nearby_locations list itself, not
        // a copy. The pulser is stopped only when there are matches or the download has finished,
        // so an empty result before the download keeps it running under a "Nearby" label.
        val search_text = search_EditText.text.toString()
        //If there's text being searched for, show locations that match
        if (search_text.length > 0) {
            //Find the nearby locations that match the search text
            matching_locations = getNearbyLocations(this, search_text)
        } else {
            //Otherwise, we can just show nearby locations
            matching_locations = RealmLocation.nearby_locations
        }
        //If there are locations on memory/or loaded, display them
        if (matching_locations.size > 0) {
            //End the loading animation
            endLoadingPulser()
            //Set the Nearby label
            findViewById<TextView>(R.id.nearby_textview).setText("Nearby")
        } else {
            //Else, if we've downloaded the nearby locations and there wasn't anything nearby, update label
            if (RealmLocation.downloaded_nearby_locations) {
                //End the loading animation
                endLoadingPulser()
                //Set the textview to explain there aren't locations nearby
                findViewById<TextView>(R.id.nearby_textview).setText("No locations nearby")
            } else {
                //If we haven't loaded nearby locations, default to Nearby
                findViewById<TextView>(R.id.nearby_textview).setText("Nearby")
            }
        }
        //Recreate the adapter (display updated nearby locations)
        adapter = AddLocationsRecyclerAdapter(matching_locations)
        val recycler_view = findViewById<RecyclerView>(R.id.add_locations_recyclerview)
        // A new adapter is built on every reload instead of updating the old one.
        recycler_view.setAdapter(adapter)
    }

    /*
     *  * * * * * * * * * * * * * * * * * * * * *
     *      Function: onRequestLocationClicked()
     *          Use: opens the location request screen
     *  * * * * * * * * * * * * * * * * * * * * */
    fun onRequestLocationClicked(v: View) {
        val next_activity_intent: Intent = Intent(this, LocationRequestActivity::class.java)
        startActivity(next_activity_intent)
        // Must follow startActivity so the slide animation applies to this transition.
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}

/**
 * The nearby locations whose name contains matching_text, ignoring case. A new list is returned,
 * so a search never changes RealmLocation.nearby_locations.
 */
fun getNearbyLocations(activity: AddLocationsActivity, matching_text: String): ArrayList<RealmLocation> {

    val filtered_list = RealmLocation.nearby_locations.filter { it.name.contains(matching_text, true) }

    return ArrayList(filtered_list)
}
