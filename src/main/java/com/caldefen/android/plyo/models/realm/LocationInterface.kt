/*
 * Declares the storage contract for RealmLocation records: adding one, deleting by id, by a list
 * of ids, with delLocationsBesides or all at once, and looking up all, or one by id or by name.
 * Writes report success as a Boolean and every call takes the caller's Realm.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm
import io.realm.RealmResults
import java.util.ArrayList

interface LocationInterface {
    fun addLocation(realm: Realm, location: RealmLocation) : Boolean

    fun delLocation(realm: Realm, location_id: Int) : Boolean

    fun delLocations(realm: Realm, location_ids: ArrayList<Int>) : Boolean

    fun delLocationsBesides(realm: Realm, location_ids: MutableList<Int>) : Boolean

    fun delAllLocations(realm: Realm) : Boolean

    fun getAllLocations(realm: Realm) : RealmResults<RealmLocation>

    fun getLocation(realm: Realm, location_id: Int) : RealmLocation?

    fun getLocation(realm: Realm, location_name: String) : RealmLocation?
}
