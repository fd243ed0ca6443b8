/*
 * Lists the user's added locations from RealmLocation.getAddedLocations in a vertical
 * RecyclerView, or shows a no-locations fragment when there are none. The list is rebuilt in
 * onCreate and again on every resume, so changes made in AddLocationsActivity show up on return.
 * Edit and Done swap which of the two buttons is visible, set
 * RealmLocation.is_editing_my_locations, and redraw every row with an animated transition.
 */
package com.caldefen.android.plyo.controllers.profile.my_locations

import android.content.Intent
import android.os.Bundle
import android.transition.TransitionManager
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.models.realm.RealmLocation

class MyLocationsActivity : PlyoActivity(), View.OnClickListener {
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Assigned inside reloadLocations during onCreate, which runs before any click can reach
     * updateEditing.
     */
    private lateinit var adapter: MyLocationsRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_locations)

        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        val recyclerView = findViewById<RecyclerView>(R.id.locations_recyclerview)
        recyclerView.layoutManager = linearLayoutManager

        // onResume calls this again right after onCreate, so the first display loads the locations
        // twice.
        reloadLocations()

        findViewById<ImageView>(R.id.back_imageview).setOnClickListener(this)
        // Only Edit is visible at start; Done appears after Edit is tapped.
        findViewById<Button>(R.id.done_button).visibility = View.GONE

    }

    override fun onResume() {
        super.onResume()
        reloadLocations()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back_imageview -> {
                finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
            else -> {}
        }
    }

    // Data Collection and Organization
    fun reloadLocations() {
        val locations_collection = RealmLocation.getAddedLocations()

        // A new adapter is built from a fresh query on every reload instead of updating the
        // existing one.
        adapter = MyLocationsRecyclerAdapter(locations_collection)
        findViewById<RecyclerView>(com.caldefen.android.plyo.R.id.locations_recyclerview).adapter = adapter

        // display no locations or actual locations
        if (locations_collection.isEmpty()) {
            findViewById<RecyclerView>(R.id.locations_recyclerview).visibility =
                View.GONE
            // A missing fragment throws at !!, while a fragment without a view is skipped by ?.
            // and its visibility is left unchanged.
            supportFragmentManager.findFragmentById(R.id.no_locations_fragment)!!.view?.visibility =
                View.VISIBLE
        } else {
            supportFragmentManager.findFragmentById(R.id.no_locations_fragment)!!.view?.visibility =
                View.GONE
            findViewById<RecyclerView>(R.id.locations_recyclerview).visibility =
                View.VISIBLE
        }
    }

    // Traffic Control
    fun onAddLocationClicked(v: View) {
        val nextPage = Intent(this, AddLocationsActivity::class.java)
        startActivity(nextPage)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    fun onEditClicked(v: View) {
        findViewById<Button>(R.id.edit_button).visibility = View.GONE
        findViewById<Button>(R.id.done_button).visibility = View.VISIBLE
        // The flag is stored on RealmLocation rather than in this activity, and it is set before
        // updateEditing so the rows redraw in the new mode.
        RealmLocation.is_editing_my_locations = true
        updateEditing()
    }

    fun onDoneClicked(v: View) {
        findViewById<Button>(R.id.done_button).visibility = View.GONE
        findViewById<Button>(R.id.edit_button).visibility = View.VISIBLE
        RealmLocation.is_editing_my_locations = false
        updateEditing()
    }

    private fun updateEditing() {
        // The transition records the current layout first, so the row changes from
        // notifyDataSetChanged are animated.
        TransitionManager.beginDelayedTransition(
            findViewById<RecyclerView>(R.id.locations_recyclerview)
        )
        adapter.notifyDataSetChanged()
    }
}
