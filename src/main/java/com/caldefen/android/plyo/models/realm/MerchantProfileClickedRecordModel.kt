/*
 * Implements MerchantProfileClickedRecordInterface on a Realm passed in by the caller. On any
 * exception, each write prints it, cancels a still-open transaction and returns false.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm

class MerchantProfileClickedRecordModel : MerchantProfileClickedRecordInterface {
    override fun addMerchantProfileClickedRecord(realm: Realm, merchantProfileClickedRecord: MerchantProfileClickedRecord): Boolean {
        try {
            realm.beginTransaction()
            // Since id is the primary key, a record for an already stored merchant replaces it
            // rather than adding a second one, which makes add and edit behave the same.
            realm.copyToRealmOrUpdate(merchantProfileClickedRecord)
            realm.commitTransaction()
            return true
        } catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }
    }

    override fun editMerchantProfileClickedRecord(realm: Realm, merchantProfileClickedRecord: MerchantProfileClickedRecord): Boolean {
        try {
            realm.beginTransaction()
            // Updates the stored record with the same id.
            realm.copyToRealmOrUpdate(merchantProfileClickedRecord)
            realm.commitTransaction()
            return true
        } catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }
    }

    override fun getMerchantProfileClickedRecordWithMerchantId(realm: Realm, merchantId: Int): MerchantProfileClickedRecord? {
        // The record's id holds the merchant id, so this matches on merchant; it returns null when
        // no record exists.
        return realm.where(MerchantProfileClickedRecord::class.java).equalTo("id", merchantId).findFirst()
    }
}
