/*
 * Keeps downloaded merchants in memory as three shared lists (featured, local, online) in the
 * companion object, and answers lookups and new-reward queries against them. requestMerchants
 * reverse-geocodes a position off the main thread and passes a state abbreviation to
 * Merchant_Networking. handleDownloadedMerchants rebuilds the lists from parsed results, but only
 * when hasNew or isMissing detects a change. setMerchantDistances must run before
 * arrangeMerchantsByProximity, since unmeasured merchants keep Double.MAX_VALUE. A merchant counts
 * as new when date_has_new is under seven days old and Realm holds no MerchantProfileClickedRecord
 * with a later or equal date_new.
 */
package com.caldefen.android.plyo.models.in_memory

import android.location.Geocoder
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.extensions.toUSStateAbbreviation
import com.caldefen.android.plyo.location.Location_Helpers
import com.caldefen.android.plyo.models.realm.MerchantProfileClickedRecord
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.Merchant_Networking
import io.realm.Realm
import org.jetbrains.anko.doAsync
import java.util.Date
import java.util.Locale

/**
 * distance_from_current_location defaults to Double.MAX_VALUE, so a merchant whose distance was
 * never computed sorts after every measured one.
 */
data class Merchant (
        val id: Int = 0,
        val sponsor: Boolean = false,
        val name: String = "",
        val store_location: String = "",
        val website_url: String = "",
        val description: String = "",
        val sponsor_tagline: String = "",
        val address: String = "",
        val banner_image_key: String = "",
        val sponsor_image_key: String = "",
        var rewards: MutableList<Reward> = ArrayList(),
        val date_has_new: Date = Date(),
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        var distance_from_current_location: Double = Double.MAX_VALUE
) {

    companion object {
        /**
         * The three lists are disjoint after handleDownloadedMerchants: sponsors go to featured,
         * and the rest are split by whether both coordinates are exactly 0.0.
         */
        var featured_merchants: ArrayList<Merchant> = ArrayList()
        var local_merchants: ArrayList<Merchant> = ArrayList()
        var online_merchants: ArrayList<Merchant> = ArrayList()

        /**
         * One Realm instance serves all three loops and is closed before returning. Example:
         * date_has_new two days ago and a record with date_new three days ago counts, while a
         * record with date_new equal to date_has_new does not.
         */
        fun getMerchantsWithNewRewardsCount(): Int {
            val realm = Realm.getDefaultInstance()
            var new_merchants_count = 0

            for (merchant in local_merchants) {
                val merchant_profile_clicked_record = MerchantProfileClickedRecord.merchantProfileClickedRecord_model.getMerchantProfileClickedRecordWithMerchantId(realm, merchant.id)
                // The integer division truncates to whole seconds, and 60 * 60 * 24 * 7 is 604800.
                // A date_has_new in the future gives a negative value, which also passes the
                // check.
                val seconds_since_new_merchant = (Date().time - merchant.date_has_new.time)/1000
                if (seconds_since_new_merchant < 60 * 60 * 24 * 7 && (merchant_profile_clicked_record == null || merchant_profile_clicked_record.date_new.compareTo(merchant.date_has_new) < 0)) {
                    new_merchants_count++
                }
            }
            for (merchant in online_merchants) {
                val merchant_profile_clicked_record = MerchantProfileClickedRecord.merchantProfileClickedRecord_model.getMerchantProfileClickedRecordWithMerchantId(realm, merchant.id)
                val seconds_since_new_merchant = (Date().time - merchant.date_has_new.time)/1000
                if (seconds_since_new_merchant < 60 * 60 * 24 * 7 && (merchant_profile_clicked_record == null || merchant_profile_clicked_record.date_new.compareTo(merchant.date_has_new) < 0)) {
                    new_merchants_count++
                }
            }
            for (merchant in featured_merchants) {
                val merchant_profile_clicked_record = MerchantProfileClickedRecord.merchantProfileClickedRecord_model.getMerchantProfileClickedRecordWithMerchantId(realm, merchant.id)
                val seconds_since_new_merchant = (Date().time - merchant.date_has_new.time)/1000
                if (seconds_since_new_merchant < 60 * 60 * 24 * 7 && (merchant_profile_clicked_record == null || merchant_profile_clicked_record.date_new.compareTo(merchant.date_has_new) < 0)) {
                    new_merchants_count++
                }
            }
            realm.close()

            return new_merchants_count
        }

        /**
         * Only local_merchants receive distances, so featured and online merchants keep whatever
         * value they already hold.
         */
        fun setMerchantDistances(current_latitude: Double, current_longitude: Double) {
            for (merchant in local_merchants) {
                merchant.distance_from_current_location = Location_Helpers.getDistanceBetweenCoordinates(
                        merchant.latitude,
                        merchant.longitude,
                        current_latitude,
                        current_longitude
                )
            }
        }

        /**
         * Reset to false whenever the lists are rebuilt. handleDownloadedMerchants reads it to
         * decide whether proximity sorting must be requested again.
         */
        var merchants_arranged_by_proximity = false
        fun arrangeMerchantsByProximity() {
            if (local_merchants.size > 1) {
                local_merchants.sortBy { it.distance_from_current_location }
            }
            // The flag is set even when the list has zero or one entry and no sort ran.
            merchants_arranged_by_proximity = true
        }

        /**
         * Searches featured, then local, then online, and returns the first match. The returned
         * object is the instance held in the list, so changes to it are visible through the list.
         */
        fun getMerchant(id: Int): Merchant? {
            for (merchant in featured_merchants) {
                if (merchant.id == id) return merchant
            }
            for (merchant in local_merchants) {
                if (merchant.id == id) return merchant
            }
            for (merchant in online_merchants) {
                if (merchant.id == id) return merchant
            }
            return null
        }

        /**
         * Lists are rebuilt only when the set of merchant ids or a merchant's date_has_new changes. A
         * merchant whose other fields changed keeps its old in-memory copy.
         */
        fun handleDownloadedMerchants(parsed_merchants: ArrayList<Merchant>) {
            // Split the parsed merchants into featured, local, and online
            // Check to see if there are new or missing merchants since
            // downloaded merchants are still stored in memory

            if (hasNew(parsed_merchants) || isMissing(parsed_merchants)) {
                // The lists are cleared before refilling, so merchants absent from
                // parsed_merchants drop out entirely.
                featured_merchants.clear()
                local_merchants.clear()
                online_merchants.clear()

                for (merchant in parsed_merchants) {
                    if (merchant.sponsor) {
                        featured_merchants.add(merchant)
                    } else {
                        // A merchant with only one coordinate equal to 0.0 goes to local_merchants
                        // here, although isLocal reports false for it.
                        if (merchant.latitude == 0.0 && merchant.longitude == 0.0) {
                            online_merchants.add(merchant)
                        } else {
                            local_merchants.add(merchant)
                        }
                    }
                }

                merchants_arranged_by_proximity = false
                // Arrangement is requested only after local_merchants is filled and the flag is
                // reset.
                CaldeFen.mCaldeFen.location_manager.requestArrangeMerchantsByProximity()

                // Featured and online merchants get a random order on each rebuild; local order
                // comes from proximity sorting instead.
                featured_merchants.shuffle()
                online_merchants.shuffle()

                CaldeFen.mCaldeFen.reloadMerchantsActivity()
                CaldeFen.mCaldeFen.reloadNewRewardsActivities()
            } else {
                // Nothing changed, but proximity ordering never completed, so arrangement is
                // requested again and online order is reshuffled. Featured order is left as it
                // was.
                if (!merchants_arranged_by_proximity) {
                    CaldeFen.mCaldeFen.location_manager.requestArrangeMerchantsByProximity()
                    online_merchants.shuffle()
                    CaldeFen.mCaldeFen.reloadMerchantsActivity()
                    CaldeFen.mCaldeFen.reloadNewRewardsActivities()
                }
            }
        }

        fun requestMerchants(latitude: Double, longitude: Double) {
            // The Geocoder lookup blocks, so the whole request runs on a background thread.
            // Without a stored Student it returns before any lookup or network call.
            doAsync {
                val student = Student.getStudentFromRealm() ?: return@doAsync
                val geocoder = Geocoder(CaldeFen.mCaldeFen, Locale.getDefault())
                val addresses = geocoder.getFromLocation(latitude, longitude, 1)
                val address = addresses?.firstOrNull()
                // The state is an empty string when no address or admin area is found.
                val state = address?.adminArea?.toUSStateAbbreviation() ?: ""
                // The coordinates are narrowed to Float for the request.
                Merchant_Networking(student.plyo_uid).getMerchants(latitude.toFloat(), longitude.toFloat(), state)
            }
        }

        /**
         * merchants_arranged_by_proximity is left unchanged here.
         */
        fun resetDownloadedMerchants() {
            featured_merchants.clear()
            local_merchants.clear()
            online_merchants.clear()
        }
    }

    /**
     * Applies the same seven-day and clicked-record test as getMerchantsWithNewRewardsCount, but
     * to this merchant alone. Realm is opened only inside the seven-day window.
     */
    fun hasNewRewards(): Boolean {
        val seconds_since_new_merchant = (Date().time - date_has_new.time)/1000

        var has_new = false
        if (seconds_since_new_merchant < 60 * 60 * 24 * 7) {
            val realm = Realm.getDefaultInstance()
            val merchant_profile_clicked_record = MerchantProfileClickedRecord.merchantProfileClickedRecord_model.getMerchantProfileClickedRecordWithMerchantId(realm, id)
            if (merchant_profile_clicked_record == null || merchant_profile_clicked_record.date_new.compareTo(date_has_new) < 0) has_new = true
            realm.close()
        }
        return has_new
    }

    /**
     * True only when both coordinates are nonzero.
     */
    val isLocal: Boolean get() {
        return latitude != 0.0 && longitude != 0.0
    }
}

/**
 * True if any parsed id is absent from all three lists, or its cached copy has a different
 * date_has_new.
 */
fun hasNew(parsed_merchants: ArrayList<Merchant>): Boolean {
    for (merchant in parsed_merchants) {
        // An id missing from every list makes getMerchant return null. null never equals a Date,
        // so an unknown id counts as new.
        if (Merchant.getMerchant(merchant.id)?.date_has_new != merchant.date_has_new) return true
    }

    return false
}

/**
 * Returns true if any cached merchant's id is absent from parsed_merchants, so an empty download
 * with a non-empty cache forces a rebuild. Each cached merchant triggers a linear search, so the
 * cost grows with the cached count times the parsed count.
 */
fun isMissing(parsed_merchants: ArrayList<Merchant>): Boolean {
    for (merchant in Merchant.featured_merchants) {
        if (parsed_merchants.find{ it.id == merchant.id } == null) return true
    }
    for (merchant in Merchant.local_merchants) {
        if (parsed_merchants.find{ it.id == merchant.id } == null) return true
    }
    for (merchant in Merchant.online_merchants) {
        if (parsed_merchants.find{ it.id == merchant.id } == null) return true
    }

    return false
}
