/*
 * Merchant counterpart of the gym-arranging receiver: the first fix from a location batch ends the
 * merchant-arranging monitoring. It then updates the in-memory Merchant distances, sorts merchants
 * by proximity and reloads the merchants activity.
 */
package com.caldefen.android.plyo.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.LocationResult
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.models.in_memory.Merchant

class ArrangeMerchantsLocationUpdatesIntentService : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {

        if(intent == null) return

        val result = LocationResult.extractResult(intent)

        if(result != null) {

            if(result.locations.isNotEmpty()){

                val location = result.locations.first()

                CaldeFen.mCaldeFen.location_manager.stopArrangeMerchantsLocationMonitoring()

                // Order matters here: distances are written from this fix before the arrangement
                // step runs.
                Merchant.setMerchantDistances(location.latitude, location.longitude)
                Merchant.arrangeMerchantsByProximity()

                CaldeFen.mCaldeFen.reloadMerchantsActivity()

            }
        }

    }

}
