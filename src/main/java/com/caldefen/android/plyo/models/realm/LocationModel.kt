/*
 * Stores, looks up and deletes RealmLocation objects through a Realm passed in by the caller,
 * which these methods never open or close. Each write runs in its own transaction. On any
 * exception it prints the error, cancels the transaction if one is still open, and returns false,
 * so callers only see a Boolean. delLocationsBesides combines getAllLocations and delLocations,
 * and after a successful delete it makes the app's location manager remove and then re-register
 * its geofences.
 */
package com.caldefen.android.plyo.models.realm

import com.caldefen.android.plyo.CaldeFen

import io.realm.Realm
import io.realm.RealmResults

class LocationModel : LocationInterface {

    override fun addLocation(realm: Realm, location: RealmLocation): Boolean {
        try {
            realm.beginTransaction()
            // Inserts the location, or overwrites the stored one with the same primary key.
            realm.copyToRealmOrUpdate(location)
            realm.commitTransaction()
            return true
        } catch (e: Exception) {
            println(e)
            // The failure may happen before the transaction opened or after it closed, so cancel
            // only while one is still open.
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }
    }

    override fun getLocation(realm: Realm, location_id: Int): RealmLocation? {
        return realm.where(RealmLocation::class.java).equalTo("id", location_id).findFirst()
    }

    /**
     * If several locations share the name, the first match is returned; null if none match.
     */
    override fun getLocation(realm: Realm, location_name: String): RealmLocation? {
        return realm.where(RealmLocation::class.java).equalTo("name", location_name).findFirst()
    }

    override fun getAllLocations(realm: Realm): RealmResults<RealmLocation> {
        return realm.where(RealmLocation::class.java).findAll()
    }

    override fun delAllLocations(realm: Realm): Boolean {
        try {
            realm.beginTransaction()
            realm.where(RealmLocation::class.java).findAll().deleteAllFromRealm()
            realm.commitTransaction()
            return true
        } catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }
    }

    override fun delLocation(realm: Realm, location_id: Int): Boolean {
        try {
            realm.beginTransaction()
            // No matching id still commits and returns true.
            realm.where(RealmLocation::class.java).equalTo("id", location_id).findAll().deleteAllFromRealm()
            realm.commitTransaction()
            return true
        } catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }
    }

    override fun delLocations(realm: Realm, location_ids: ArrayList<Int>): Boolean {
        try {
            realm.beginTransaction()
            val query = realm.where(RealmLocation::class.java)
            // Ids in the list that are not stored are simply ignored.
            query.`in`("id", location_ids.toTypedArray()).findAll().deleteAllFromRealm()
            realm.commitTransaction()
            return true
        } catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }
    }

    /**
     * Deletes every stored location whose id is not in location_ids. For example, stored ids 1, 2
     * and 3 with location_ids [2, 5] delete 1 and 3.
     */
    override fun delLocationsBesides(realm: Realm, location_ids: MutableList<Int>): Boolean {
        val currentLocations = this.getAllLocations(realm)
        var toDeleteLocations = ArrayList<Int>()
        for (location in currentLocations) {
            if (!location_ids.contains(location.id)) {
                toDeleteLocations.add(location.id)
            }
        }
        // Nothing to delete, so geofences are left untouched.
        if (toDeleteLocations.isEmpty()) {
            return true
        } else {
            val delStatus = delLocations(realm, toDeleteLocations)
            if (delStatus) {
                // Geofences are rebuilt only after the delete committed: old ones are removed
                // first, then the remaining locations are registered.
                CaldeFen.mCaldeFen.location_manager.removeGeofences()
                CaldeFen.mCaldeFen.location_manager.registerGeofences()
            }
            return delStatus
        }
    }
}
