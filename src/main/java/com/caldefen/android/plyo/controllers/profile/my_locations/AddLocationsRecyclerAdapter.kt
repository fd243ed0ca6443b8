/*
 * Shows a list of locations followed by one extra footer row that opens the location request
 * screen. Each location row displays the location's details and a toggle icon, and tapping the
 * icon asks for confirmation before sending an add or remove request through Location_Networking.
 * The static flag Location_Networking.sending_toggle_location_request is set before each request
 * and cleared on every callback path, and the confirmation methods do nothing while it is set. A
 * successful add saves a copy to Realm, then refreshes locations and geofences or moves on to
 * onboarding completion. A successful removal deletes the location from Realm, refreshes locations
 * and geofences, and ends the session there.
 */
package com.caldefen.android.plyo.controllers.profile.my_locations

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.inflate
import com.caldefen.android.plyo.controllers.sign_in.onboarding.OnboardingCompletionActivity
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.networking.Location_Networking
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.realm.Realm

import retrofit2.Call
import retrofit2.Response

class AddLocationsRecyclerAdapter(private val locations: ArrayList<RealmLocation>): RecyclerView.Adapter<AddLocationsRecyclerAdapter.AddLocationViewHolder>() {

    /**
     * View type for rows backed by an entry in locations.
     */
    var ADD_LOCATION = 0
        private set
    /**
     * View type for the single footer row after the last location.
     */
    val REQUEST_LOCATION = 1

    /**
     * Base holder with empty onClick and bindLocation, so the adapter can bind either row type
     * through one type; only LocationViewHolder fills them in.
     */
    open class AddLocationViewHolder(v: View): RecyclerView.ViewHolder(v), View.OnClickListener {
        var view = v

        override fun onClick(v: View?) { }

        open fun bindLocation(location: RealmLocation) { }
    }

    class LocationViewHolder(v: View): AddLocationViewHolder(v) {
        /**
         * Set by bindLocation and read by onClick, so it always refers to the location most
         * recently bound to this recycled row.
         */
        var location: RealmLocation? = null

        override fun bindLocation(location: RealmLocation) {
            this.location = location

            // Location Name
            view.findViewById<TextView>(R.id.location_name_textview).text = location.name


            // Location info
            if (location.university_name.isEmpty()) {
                view.findViewById<TextView>(R.id.location_info_textview).text = location.street_address
            } else {
                view.findViewById<TextView>(R.id.location_info_textview).text = location.university_name
            }

            // Location tag
            val miles = if (location.distance_from_current_location != Double.MAX_VALUE)
                // Scales the stored distance by 0.000621371 and rounds to one decimal, e.g.
                // 1609.34 becomes 1.0000 and shows as "1.0 mi".
                String.format("%.1f mi",  (location.distance_from_current_location * 0.000621371))
            else
                "- mi"
            view.findViewById<TextView>(R.id.location_tag_textview).text = "${location.city}, ${location.state} \u2022 ${miles}"


            // Location image
            Picasso.get().load("https://images.example/location-images/${location.image_key}").into(view.findViewById<ImageView>(R.id.location_imageview), object: Callback {
                override fun onSuccess() { }

                override fun onError(e: Exception) { }

            })
            // Clips the image to its view's outline, which is usually the background shape.
            view.findViewById<ImageView>(R.id.location_imageview).clipToOutline = true

            // Add/Remove location button
            view.findViewById<ImageView>(R.id.toggle_location_imageview).setOnClickListener(this)
            // Membership is checked by id against the added locations, so a different object with
            // the same id still counts as added.
            val is_added = RealmLocation.getAddedLocations().any { it.id == this.location?.id }
            if (is_added) {
                view.findViewById<ImageView>(R.id.toggle_location_imageview).setImageResource(R.drawable.location_check)
            } else {
                view.findViewById<ImageView>(R.id.toggle_location_imageview).setImageResource(R.drawable.location_plus)
            }
        }

        override fun onClick(v: View?) {
            when (v?.id) {
                // Added state is checked again at click time, not read from the icon, so the
                // dialog follows the current Realm data.
                view.findViewById<ImageView>(R.id.toggle_location_imageview).id -> {

                    // Add or Remove location?
                    val is_added = RealmLocation.getAddedLocations().any { it.id == location?.id }
                    if (is_added) {
                        showRemoveLocationAlert(location!!)
                    } else {
                        showAddLocationAlert(location!!)
                    }
                }
            }
        }

        private fun showAddLocationAlert(location: RealmLocation) {
            // Returns silently while an add or remove request is still pending, which stops
            // duplicate taps from sending overlapping requests.
            if (Location_Networking.sending_toggle_location_request) return

            // With 10 or more locations already added, an alert is shown and no dialog or request
            // follows.
            if (RealmLocation.getAddedLocations().size >= 10) {
                (view.context as? PlyoActivity)?.showAlertDialog(
                    "Location Limit Reached",
                    "Unable to add ${location.name} because you’ve reached your limit of 10 locations. Please remove a location and try again."
                )

                return
            }

            // Show confirmation dialog
            val builder = AlertDialog.Builder(view.context, R.style.PlyoAlertDialogTheme)
            builder
                .setTitle("Add location?")
                .setMessage("Start earning points at ${location.name}!")
                .setPositiveButton("Add", object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        addLocation(location)
                    }
                })
                .setNegativeButton("Cancel", object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                    }
                })

            builder.create().show()
        }

        private fun addLocation(location: RealmLocation) {
            // With no student in Realm, nothing is sent and the in-flight flag stays unchanged.
            Student.getStudentFromRealm()?.let { student ->
                val callback = object: retrofit2.Callback<Void> {
                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        (view.context as? PlyoActivity)?.showAlertDialog("Whoops!", "Failed to add ${location.name}!")
                        Location_Networking.sending_toggle_location_request = false
                    }

                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        if (!response.isSuccessful) {
                            // A non-2xx reply goes through onFailure, so the user sees the same
                            // alert and the flag is cleared; the exception text is not shown.
                            onFailure(call, Exception("Add refused: HTTP ${response.code()}"))
                            return
                        }
                        (view.context as? PlyoActivity)?.finish()
                        (view.context as? PlyoActivity)?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)

                        // Save the location in Realm
                        val location_copy = location.copy()
                        RealmLocation.location_model.addLocation(Realm.getDefaultInstance(), location_copy)

                        handleAddedLocation(location)
                        Location_Networking.sending_toggle_location_request = false
                    }
                }

                // Set before the request is queued so the guards in both confirmation methods
                // block further taps until a callback clears it.
                Location_Networking.sending_toggle_location_request = true

                Location_Networking(student.plyo_uid).addLocation(location, callback)
            }
        }

        private fun handleAddedLocation(location: RealmLocation) {
            Student.getStudentFromRealm()?.let { student ->
                if (student.onboarding_stage == "completed") {
                    RealmLocation.needs_to_update_locations_from_realm = true
                    CaldeFen.mCaldeFen.reloadLocations()
                    // Geofences are removed and then registered again so the registered set
                    // matches the reloaded location list.
                    CaldeFen.mCaldeFen.location_manager.removeGeofences()
                    CaldeFen.mCaldeFen.location_manager.registerGeofences()
                } else { // Finish onboarding
                    //Intent to onboarding completion page
                    val intent = Intent(view.context, OnboardingCompletionActivity::class.java)
                    view.context.startActivity(intent)
                    (view.context as? PlyoActivity)?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                    Student.getStudentFromRealm()?.updateStudentOnboardingStage("select activity level")
                }
            }
        }

        private fun showRemoveLocationAlert(location: RealmLocation) {
            if (Location_Networking.sending_toggle_location_request) return

            // Show confirmation dialog
            val builder = AlertDialog.Builder(view.context, R.style.PlyoAlertDialogTheme)
            builder
                .setTitle("Remove location?")
                .setMessage("You will no longer be able to earn points at ${location.name}.")
                .setPositiveButton("Cancel", object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                    }
                })
                .setNegativeButton("Remove", object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        removeLocation(location)
                    }
                })

            builder.create().show()
        }

        private fun removeLocation(location: RealmLocation) {
            Student.getStudentFromRealm()?.let { student ->
                val callback = object: retrofit2.Callback<Void> {
                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        (view.context as? PlyoActivity)?.showAlertDialog("Whoops!", "Failed to remove ${location.name}!")
                        Location_Networking.sending_toggle_location_request = false
                    }

                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        if (!response.isSuccessful) {
                            // A non-2xx reply is handled like a network failure, so Realm and
                            // geofences stay untouched and the flag is cleared.
                            onFailure(call, Exception("Removal refused: HTTP ${response.code()}"))
                            return
                        }
                        // Remove location from Realm
                        RealmLocation.location_model.delLocation(Realm.getDefaultInstance(), location.id)

                        // Flags the Realm location cache as stale before reloading, as on the add
                        // path.
                        RealmLocation.needs_to_update_locations_from_realm = true
                        CaldeFen.mCaldeFen.reloadLocations()
                        CaldeFen.mCaldeFen.location_manager.removeGeofences()
                        CaldeFen.mCaldeFen.location_manager.registerGeofences()

                        // End the session at this location
                        Session.endSession(location.name)

                        Location_Networking.sending_toggle_location_request = false
                    }
                }
                Location_Networking.sending_toggle_location_request = true

                Location_Networking(student.plyo_uid).removeLocation(location, callback)
            }
        }
    }

    class RequestLocationViewHolder(v: View): AddLocationViewHolder(v) {
        init {
            // The whole footer row is clickable, not a single child view.
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val intent = Intent(view.context, LocationRequestActivity::class.java)
            view.context.startActivity(intent)
            (view.context as? PlyoActivity)?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddLocationViewHolder {
        // Any view type other than REQUEST_LOCATION inflates a normal location row.
        return if (viewType == REQUEST_LOCATION) {
            val view = parent.inflate(R.layout.locations_request_recyclerview_item_row)
            RequestLocationViewHolder(view)
        } else {
            val view = parent.inflate(R.layout.locations_add_recyclerview_item_row)
            LocationViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        // An empty list still yields one row, the request footer.
        return locations.size + 1 // NOTE: Factor footer into item count
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 locations, positions 0 to 2 are ADD_LOCATION and position 3 is REQUEST_LOCATION.
        return if (position >= locations.size) REQUEST_LOCATION else ADD_LOCATION //NOTE: Return REQUEST_LOCATION, if we are at the bottom
    }

    override fun onBindViewHolder(holder: AddLocationViewHolder, position: Int) {
        // The footer position has no backing location, so it is never bound; its click handling is
        // set once in its init block.
        if (position < locations.size) holder.bindLocation(locations[position])  //NOTE: If position is greater than bottom, its request location, don't bind location
    }
}
