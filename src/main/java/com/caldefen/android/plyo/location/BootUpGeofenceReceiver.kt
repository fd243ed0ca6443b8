/*
 * Re-registers the app's geofences through the location manager once the device finishes booting;
 * a null intent or any other action is ignored.
 */
package com.caldefen.android.plyo.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.caldefen.android.plyo.CaldeFen

class BootUpGeofenceReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.action)) {
            CaldeFen.mCaldeFen.location_manager.registerGeofences()
        }
    }

}
