/*
 * Turns geofence broadcasts into session changes. Errors are logged, and an unavailable-geofence
 * error also deletes every stored location from the default Realm. For enter, exit and dwell
 * transitions, each triggering geofence is checked by its request id: ids ending in "!" act only
 * on exit, and all other ids act only on enter or dwell. Session changes are posted to the UI
 * thread through the application object, so they run after this receiver returns.
 */
package com.caldefen.android.plyo.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.session.Session

import io.realm.Realm

import org.jetbrains.anko.runOnUiThread

class GeofenceTransitionsIntentService : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {

        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (geofencingEvent.hasError()) {
            Log.e("Geofence", "Error Code: " + geofencingEvent.errorCode)

            if(geofencingEvent.errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                // A default Realm is opened just for the delete and closed right after it.
                val realm = Realm.getDefaultInstance()
                RealmLocation.location_model.delAllLocations(realm)
                realm.close()
            }

            return
        }

        val geofenceTransition = geofencingEvent.geofenceTransition

        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER &&
            geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT &&
            geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            Log.e("Geofence", "geofence_transition_invalid_type: " + geofenceTransition)
        } else {

            val triggeringGeofences = geofencingEvent.triggeringGeofences

            // Each triggering geofence is handled in turn; return@forEach skips to the next one.
            triggeringGeofences.forEach { geofence ->
                Log.i("Region Triggered", geofence.requestId)

                when (geofenceTransition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER -> {
                        Log.i("Region Transition", "Enter")
                        // Ids ending in "!" are exit-only fences, so entering one changes nothing.
                        if (geofence.requestId.endsWith("!")) {
                            return@forEach
                        }
                        // Starts a session for this fence when none is running. If a session is
                        // running for a different location, it is ended and a new one is started;
                        // re-entering the current location leaves the session as it is.
                        CaldeFen.mCaldeFen.runOnUiThread {
                            if (!Session.inSession()) {
                                Session.startSession(geofence.requestId)
                            } else if(Session.currentSession()!!.location != geofence.requestId) {
                                Session.endSession()
                                Session.startSession(geofence.requestId)
                            }
                        }
                    }
                    Geofence.GEOFENCE_TRANSITION_EXIT -> {
                        if (geofence.requestId.endsWith("!")) {
                            Log.i("Region Transition", "Exit")
                            CaldeFen.mCaldeFen.runOnUiThread {
                                // A prefix match ties an exit fence to the session location: for
                                // example, a session at "A" ends on exiting "A!".
                                if (Session.inSession() && geofence.requestId.startsWith(Session.currentSession()!!.location)) {
                                    Session.endSession()
                                }
                            }
                        } else {
                            return@forEach
                        }
                    }
                    Geofence.GEOFENCE_TRANSITION_DWELL -> {
                        Log.i("Region Transition", "Dwell")
                        // Dwell repeats the enter logic, so it starts or switches a session the
                        // same way.
                        if (geofence.requestId.endsWith("!")) {
                            return@forEach
                        }
                        CaldeFen.mCaldeFen.runOnUiThread {
                            if (!Session.inSession()) {
                                Session.startSession(geofence.requestId)
                            } else if(Session.currentSession()!!.location != geofence.requestId) {
                                Session.endSession()
                                Session.startSession(geofence.requestId)
                            }
                        }
                    }
                    else -> Log.e("Geofence", "Other Geofence Event happened: " + geofenceTransition)
                }
            }
        }
    }
}
