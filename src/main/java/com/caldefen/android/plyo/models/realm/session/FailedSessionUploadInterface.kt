/*
 * Declares Realm storage for failed session uploads, implemented by FailedSessionUploadModel.
 */
package com.caldefen.android.plyo.models.realm.session

import io.realm.Realm
import io.realm.RealmResults
import java.util.Date

interface FailedSessionUploadInterface {
    fun addFailedUpload(realm: Realm, failed_session: FailedSessionUpload) : Boolean
    /**
     * The model deletes every record whose startDatetime matches this date, not by id.
     */
    fun delFailedUpload(realm: Realm, startDatetime: Date) : Boolean
    fun getFailedUploads(realm: Realm) : RealmResults<FailedSessionUpload>
}
