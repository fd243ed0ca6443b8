/*
 * Receives batched location broadcasts and uses the first fix in each batch to start or end a
 * session. With no session running, it asks RealmLocation for the stored location closest to the
 * fix. It starts a session there if the fix is inside that location's radius, and stops session
 * location monitoring if the fix is more than 250 away. With a session running, it opens the
 * default Realm, loads the session's location, and ends the session once the haversine distance
 * passes that location's far_radius.
 */
package com.caldefen.android.plyo.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.session.Session
import io.realm.Realm

class SessionLocationUpdatesIntentService : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        if(intent == null) {
            return
        }
        // extractResult gives null when the intent carries no location result, so unrelated
        // broadcasts fall through without effect.
        val result = LocationResult.extractResult(intent)
        if(result != null) {
            if(result.locations.isEmpty()) {
                return
            }
            // Only the first fix in the batch is used, and any later fixes are ignored.
            val location = result.locations.first()
            if(!Session.inSession()) {
                val closest_location = RealmLocation.getClosestLocationToCoordinates(location.latitude, location.longitude)
                val realm_location = closest_location.first
                val distance = closest_location.second
                // A distance between the radius and 250 changes nothing, so monitoring continues;
                // for example, radius 100 and distance 150 take neither branch.
                if(distance < realm_location.radius) {
                    Session.startSession(realm_location.name)
                }else if(distance > 250) {
                    val plyo_app = CaldeFen.mCaldeFen
                    plyo_app.location_manager.stopSessionLocationMonitoring()
                }
            }else {
                //end the running session once the user is beyond the location's far radius
                val realm_session = Session.currentSession()
                if(realm_session != null) {
                    // The Realm is opened only when a session exists, and it is closed once the
                    // lookup and the distance check are done.
                    val realm = Realm.getDefaultInstance()
                    val realm_location = RealmLocation.location_model.getLocation(realm, realm_session.location)
                    if (realm_location != null) {
                        val lat = realm_location.latitude
                        val lng = realm_location.longitude

                        val distance = Location_Helpers.calculateHaversine(lat,
                                lng, location.latitude, location.longitude)

                        // The threshold here is far_radius, not the radius used to start a
                        // session.
                        if(distance > realm_location.far_radius) {
                            Session.endSession()
                        }
                    }
                    realm.close()
                }
            }
        }
    }
}
