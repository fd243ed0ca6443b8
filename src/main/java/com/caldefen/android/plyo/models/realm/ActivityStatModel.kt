/*
 * Implements those queries with Realm's query builder on the index and activity_type fields. Only
 * addActivityStat writes, and it wraps a single upsert in its own transaction.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

class ActivityStatModel : ActivityStatInterface {

    /**
     * Inserts the record or overwrites it by primary key. On any exception it prints the
     * exception, cancels the open transaction and returns false.
     */
    override fun addActivityStat(realm: Realm, activity_stat: ActivityStat) : Boolean {
        try {
            realm.beginTransaction()
            realm.copyToRealmOrUpdate(activity_stat)
            realm.commitTransaction()
            return true
        } catch (ex: Exception) {
            println(ex)
            if (realm.isInTransaction) realm.cancelTransaction()
            return false
        }
    }

    override fun getActivityStat(realm: Realm, activity_type: String): ActivityStat? {
        return realm.where(ActivityStat::class.java).equalTo("activity_type", activity_type).findFirst()
    }

    override fun getActivityStat(realm: Realm, index: Int): ActivityStat? {
        return realm.where(ActivityStat::class.java).equalTo("index", index).findFirst()
    }

    /**
     * With min 1 and max 3 this returns indices 2 and 3, in no guaranteed order, since no sort is
     * applied.
     */
    override fun getActivityStatsInclusiveMax(realm: Realm, min_index: Int, max_index: Int): RealmResults<ActivityStat> {
        return realm.where(ActivityStat::class.java).greaterThan("index", min_index).lessThanOrEqualTo("index", max_index).findAll()
    }

    override fun getActivityStatsInclusiveMin(realm: Realm, min_index: Int, max_index: Int): RealmResults<ActivityStat> {
        return realm.where(ActivityStat::class.java).greaterThanOrEqualTo("index", min_index).lessThan("index", max_index).findAll()
    }

    override fun getActivityStatsSortedByIndex(realm: Realm): RealmResults<ActivityStat> {
        return realm.where(ActivityStat::class.java).sort("index", Sort.ASCENDING).findAll()
    }

}
