package com.caldefen.android.plyo.models.realm

import io.realm.Realm

// Realm-backed implementation of UniversityInterface
class UniversityModel: UniversityInterface {

    override fun addUniversity(realm: Realm, university: University) : Boolean {

        // Adds university to the realm which will return true
        try {
            realm.beginTransaction()

            // id is the primary key, so a university with an existing id overwrites that row
            // instead of adding a second one.
            realm.copyToRealmOrUpdate(university)

            realm.commitTransaction()

            return true
        }
        catch (e: Exception) {
            // Failures are printed and turned into a false return, never rethrown.
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
        }

        return false
    }

    override fun delAllUniversities(realm: Realm) : Boolean {

        // Removes all universities from the realm which will return true
        try {
            realm.beginTransaction()
            realm.where(University::class.java).findAll().deleteAllFromRealm()
            realm.commitTransaction()

            return true
        }
        catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
        }

        return false
    }

    /**
     * No sort is applied, so this returns whichever University Realm yields first, or null when
     * none is stored.
     */
    override fun getUniversity(realm: Realm) : University? {

        // Gets the university from the realm
        return realm.where(University::class.java)
                .findFirst()
    }

}
