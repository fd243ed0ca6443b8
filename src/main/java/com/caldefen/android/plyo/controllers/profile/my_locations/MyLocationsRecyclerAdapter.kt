/*
 * Shows the user's saved locations in a RecyclerView, followed by one extra "add location" row.
 * getItemViewType picks the row type from the position, and onCreateViewHolder inflates the
 * matching layout. onBindViewHolder fills in only the real location rows. Each LocationViewHolder
 * shows the location's text, image and session indicator, and arranges its layout according to the
 * shared RealmLocation.is_editing_my_locations flag. In editing mode the remove button opens a
 * confirmation dialog and then sends a network request. On success the location is deleted from
 * Realm, locations and geofences are reloaded, and the session is ended. The shared
 * Location_Networking.sending_remove_location_request flag blocks a second removal while one is
 * still pending.
 */
package com.caldefen.android.plyo.controllers.profile.my_locations

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.caldefen.android.plyo.inflate
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.networking.Location_Networking
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.realm.Realm

import org.jetbrains.anko.dip

import retrofit2.Call
import retrofit2.Response

class MyLocationsRecyclerAdapter(private val locations: ArrayList<RealmLocation>): RecyclerView.Adapter<MyLocationsRecyclerAdapter.MyLocationViewHolder>() {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    val LOCATION = 0
    val ADD_LOCATION = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyLocationViewHolder {

        if (viewType == ADD_LOCATION) {
            val view = parent.inflate(R.layout.my_locations_add_recyclerview_item_row, attachToRoot = false)
            return AddLocationViewHolder(view)
        } else { // LOCATION
            val view = parent.inflate(R.layout.my_location_recyclerview_item_row, attachToRoot = false)
            return LocationViewHolder(view)
        }
    }

    // One extra row at the end for the "add location" item
    override fun getItemCount() = locations.size + 1

    /**
     * With 3 locations, positions 0 to 2 are LOCATION rows and position 3 is the ADD_LOCATION row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == locations.size) {
            return ADD_LOCATION
        } else {
            return LOCATION
        }
    }

    override fun onBindViewHolder(holder: MyLocationViewHolder, position: Int) {
        // The add row has no backing location, and locations[locations.size] would throw, so it is
        // skipped here.
        if (position != locations.size) {
            holder.bindLocation(locations[position])
        }
    }


    /**
     * Base holder whose bindLocation does nothing, so AddLocationViewHolder binds as a no-op.
     */
    open class MyLocationViewHolder(v: View): RecyclerView.ViewHolder(v) {
        var view: View = v

        open fun bindLocation(location: RealmLocation) {

        }
    }

    class AddLocationViewHolder(v: View): MyLocationViewHolder(v) {

    }

    class LocationViewHolder(v: View): MyLocationViewHolder(v), View.OnClickListener {

        /**
         * Holds the bound location so the remove dialog can reach it. Holders are recycled, so it
         * is replaced on every bind.
         */
        var location: RealmLocation? = null

        override fun bindLocation(location: RealmLocation) {
            this.location = location

            val name_tv = view.findViewById<TextView>(R.id.location_name_textview)
            name_tv.text = location.name

            val info_textview_text: String
            // When the university name is empty, the street address is shown instead.
            if (location.university_name.count() == 0) {
                info_textview_text = location.street_address
            } else {
                info_textview_text = location.university_name
            }
            val info_tv = view.findViewById<TextView>(R.id.location_info_textview)
            info_tv.text = info_textview_text

            val tag_textview = view.findViewById<TextView>(R.id.location_tag_textview)

            val distance_text: String
            // Double.MAX_VALUE marks an unknown distance, which is shown as "- mi". Otherwise the
            // distance is scaled by 0.000621371 and printed with one decimal, so 1609 gives "1.0
            // mi".
            if (location.distance_from_current_location != Double.MAX_VALUE) {
                val mi_per_m = 0.000621371
                distance_text = "%.1f mi".format(location.distance_from_current_location * mi_per_m)
            } else {
                distance_text = "- mi"
            }
            // Joins city, state and the distance text into one tag line.
            tag_textview.text = "${location.city}, ${location.state} ${0x2022.toChar()} $distance_text"

            val image = view.findViewById<ImageView>(R.id.location_imageview)
            // The image URL is built from the location's image_key.
            Picasso.get()
                .load("https://cdn.example/location-images/${location.image_key}")
                .into(image, object : Callback {
                    override fun onSuccess() {

                    }

                    override fun onError(ex: Exception) {

                    }
                })

            // Clones the current constraints and clears the name's start anchor, so that each mode
            // below attaches exactly one new start constraint.
            val constraintSet = ConstraintSet()
            val constraintLayout = view.findViewById<ConstraintLayout>(R.id.location_constraintLayout)
            constraintSet.clone(constraintLayout)
            constraintSet.clear(name_tv.id, ConstraintSet.START)

            if (RealmLocation.is_editing_my_locations) {
                // In editing mode the name sits 24dp after the remove button. The image is made
                // INVISIBLE, so it keeps its space, and the button's clicks go to this holder.
                constraintSet.connect(
                    name_tv.id, ConstraintSet.START,
                    view.findViewById<ImageView>(R.id.remove_button).id, ConstraintSet.END,
                    view.context.dip(24)
                )
                constraintSet.applyTo(constraintLayout)

                image.visibility = View.INVISIBLE
                view.findViewById<ImageView>(R.id.remove_button).visibility = View.VISIBLE
                view.findViewById<View>(R.id.session_indicator_view).visibility = View.INVISIBLE
                view.findViewById<ImageView>(R.id.remove_button).setOnClickListener(this@LocationViewHolder)
            } else {
                // In normal mode the name sits 12dp after the image, and the remove button is
                // GONE.
                constraintSet.connect(
                    name_tv.id, ConstraintSet.START,
                    image.id, ConstraintSet.END,
                    view.context.dip(12)
                )
                constraintSet.applyTo(constraintLayout)

                view.findViewById<ImageView>(R.id.remove_button).visibility = View.GONE
                image.visibility = View.VISIBLE

                // check for active session at this location
                if (Session.inSession()) {
                    // The !! depends on currentSession() returning a value whenever inSession() is
                    // true. The indicator shows only when the session's location matches this
                    // location's name.
                    val current_session = Session.currentSession()!!
                    if (current_session.location == location.name) {
                        view.findViewById<View>(R.id.session_indicator_view).visibility = View.VISIBLE
                    } else {
                        view.findViewById<View>(R.id.session_indicator_view).visibility = View.INVISIBLE
                    }
                } else {
                    view.findViewById<View>(R.id.session_indicator_view).visibility = View.INVISIBLE
                }

            }
            // Clips the image to the outline of its view.
            image.clipToOutline = true
        }



        ///////////
        /// REMOVE LOCATION

        override fun onClick(v: View?) {
            // Only clicks on the remove button are handled.
            if (v != null && v.id == view.findViewById<ImageView>(R.id.remove_button).id) {
                showRemoveLocationAlert()
            }
        }

        private fun showRemoveLocationAlert() {
            // Does nothing while a removal request is pending or when no location has been bound.
            if (Location_Networking.sending_remove_location_request) return
            if (this.location == null) return

            // The positive button is labelled "Cancel" and only dismisses the dialog. The negative
            // "Remove" button performs the removal.
            val builder = AlertDialog.Builder(view.context, R.style.PlyoAlertDialogTheme)
            builder
                .setTitle("Remove location?")
                .setMessage("You will no longer be able to earn points at ${this.location!!.name}.")
                .setPositiveButton("Cancel", object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                    }
                })
                .setNegativeButton("Remove", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        removeLocation(this@LocationViewHolder.location!!)
                    }
                })
            builder.create().show()
        }

        private fun removeLocation(location: RealmLocation) {
            // With no stored student, no request is sent and the pending flag stays unchanged.
            val student = Student.getStudentFromRealm()
            if (student != null) {

                val callback = object: retrofit2.Callback<Void> {
                    // Shows an error only when the context is a PlyoActivity. In every case it
                    // clears the pending flag so removal can be tried again.
                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        (view.context as? PlyoActivity)?.showAlertDialog("Whoops!", "Failed to remove ${location.name}!")
                        Location_Networking.sending_remove_location_request = false
                    }

                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        // Responses that are not successful go through onFailure, so the user is
                        // alerted and the flag is cleared.
                        if (!response.isSuccessful) {
                            onFailure(call, Exception("Removal refused: HTTP ${response.code()}"))
                            return
                        }
                        // Copied before the Realm delete, so the session is ended using the copy's
                        // name rather than the deleted record.
                        val copy = location.copy()

                        // Opens the default Realm, deletes the location by id, and closes the
                        // Realm again.
                        val realm = Realm.getDefaultInstance()
                        RealmLocation.location_model.delLocation(realm, location.id)
                        realm.close()
                        // Marks the cached locations as stale, reloads them, and then removes and
                        // re-registers all geofences to match the list that remains.
                        RealmLocation.needs_to_update_locations_from_realm = true

                        CaldeFen.mCaldeFen.reloadLocations()
                        CaldeFen.mCaldeFen.location_manager.removeGeofences()
                        CaldeFen.mCaldeFen.location_manager.registerGeofences()

                        // end session if needed
                        Session.endSession(copy.name)

                        // Cleared only after all local cleanup has run.
                        Location_Networking.sending_remove_location_request = false
                    }

                }

                val location_networking = Location_Networking(student.plyo_uid)

                // Set before the request is sent, so taps made while it runs are ignored by
                // showRemoveLocationAlert.
                Location_Networking.sending_remove_location_request = true
                location_networking.removeLocation(location, callback)
            }
        }
    }


}
