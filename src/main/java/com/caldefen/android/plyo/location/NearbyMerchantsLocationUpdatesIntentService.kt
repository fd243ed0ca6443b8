/*
 * Merchant version of the nearby receiver: the first fix in a location batch stops the
 * nearby-merchants monitoring. That fix's latitude and longitude are then passed to
 * Merchant.requestMerchants.
 */
package com.caldefen.android.plyo.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.LocationResult
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.models.in_memory.Merchant

class NearbyMerchantsLocationUpdatesIntentService : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {

        if(intent == null) return

        val result = LocationResult.extractResult(intent)

        if(result != null) {

            // If the result contains no locations it returns
            if(result.locations.isNotEmpty()){

                // Only the first location is used; any later fixes in the same batch are dropped.
                val location = result.locations.first()

                CaldeFen.mCaldeFen.location_manager.stopNearbyMerchantsLocationMonitoring()

                Merchant.requestMerchants(location.latitude, location.longitude)

            }
        }

    }
}
