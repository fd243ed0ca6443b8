/*
 * Declares the write and lookup operations on MerchantProfileClickedRecord. Each takes its Realm
 * from the caller, and writes report success as a Boolean.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm

interface MerchantProfileClickedRecordInterface {
    fun addMerchantProfileClickedRecord(realm: Realm, merchantProfileClickedRecord: MerchantProfileClickedRecord) : Boolean
    fun editMerchantProfileClickedRecord(realm: Realm, merchantProfileClickedRecord: MerchantProfileClickedRecord) : Boolean
    fun getMerchantProfileClickedRecordWithMerchantId(realm: Realm, merchantId: Int) : MerchantProfileClickedRecord?
}
