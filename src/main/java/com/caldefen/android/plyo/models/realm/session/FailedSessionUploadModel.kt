package com.caldefen.android.plyo.models.realm.session

import io.realm.Realm
import io.realm.RealmResults
import java.util.Date

// Realm-backed implementation of FailedSessionUploadInterface
class FailedSessionUploadModel: FailedSessionUploadInterface {

    override fun addFailedUpload(realm: Realm, failed_session: FailedSessionUpload) : Boolean {

        // Add failed upload session to the realm which will return true
        try {
            realm.beginTransaction()

            // With id as primary key, storing an upload whose id is already stored replaces the
            // earlier row.
            realm.copyToRealmOrUpdate(failed_session)

            realm.commitTransaction()

            return true
        }
        catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
        }

        return false
    }

    override fun delFailedUpload(realm: Realm, startDatetime: Date) : Boolean {

        // Removes uploaded session from the realm which will return true
        try {
            realm.beginTransaction()
            // Matches on the exact startDatetime, not the primary key, so every upload with that
            // start time goes; no match still returns true.
            realm.where(FailedSessionUpload::class.java)
                    .equalTo("startDatetime", startDatetime)
                    .findAll()
                    .deleteAllFromRealm()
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
     * The results are live and tied to the given Realm, so that Realm must stay open while they
     * are read.
     */
    override fun getFailedUploads(realm: Realm) : RealmResults<FailedSessionUpload> {

        // gets all failed uploads from the realm
        val failed_uploads = realm.where(FailedSessionUpload::class.java)
                .findAll()

        return failed_uploads
    }

}
