package com.caldefen.android.plyo.controllers.profile.my_locations

import com.caldefen.android.plyo.models.realm.RealmLocation

/**
 * The nearby locations whose name contains matching_text, ignoring case. A new list is returned,
 * so a search never changes RealmLocation.nearby_locations.
 */
fun getNearbyLocations(activity: AddLocationsActivity, matching_text: String): ArrayList<RealmLocation> {

    val filtered_list = RealmLocation.nearby_locations.filter { it.name.contains(matching_text, true) }

    return ArrayList(filtered_list)
}
