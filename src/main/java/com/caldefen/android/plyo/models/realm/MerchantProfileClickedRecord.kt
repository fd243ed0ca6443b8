/*
 * Keeps one Realm record per merchant id, holding the time that record was last saved or touched.
 * createOrUpdateRecord is the entry point and writes through the shared model.
 */
package com.caldefen.android.plyo.models.realm

import com.caldefen.android.plyo.models.in_memory.Merchant

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

open class MerchantProfileClickedRecord(@PrimaryKey open var id: Int = 0, open var date_new: Date = Date()) : RealmObject() {
    /**
     * Returns a new unmanaged instance that is not attached to any Realm.
     */
    fun copy(id: Int = this.id, date_new: Date = this.date_new): MerchantProfileClickedRecord = MerchantProfileClickedRecord(id, date_new)

    companion object {
        val merchantProfileClickedRecord_model: MerchantProfileClickedRecordInterface = MerchantProfileClickedRecordModel()

        // Opens the default Realm itself and closes it at the end. An existing record gets its
        // date reset to now; otherwise a new record is added.
        fun createOrUpdateRecord(merchant: Merchant) {
            val realm = Realm.getDefaultInstance()
            val record = this.merchantProfileClickedRecord_model.getMerchantProfileClickedRecordWithMerchantId(realm, merchant.id)
            if (record !== null) {
                realm.beginTransaction()
                record.date_new = Date()
                realm.commitTransaction()
            } else {
                val record = MerchantProfileClickedRecord(merchant.id)
                this.merchantProfileClickedRecord_model.addMerchantProfileClickedRecord(realm, record)
            }
            realm.close()
        }
    }

}
