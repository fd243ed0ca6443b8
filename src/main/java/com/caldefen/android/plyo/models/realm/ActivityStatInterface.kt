/*
 * Declares the Realm queries and the write that ActivityStat uses, and each one takes the caller's
 * Realm instance, so the caller decides when to open and close it.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm
import io.realm.RealmResults

interface ActivityStatInterface {

    fun addActivityStat(realm: Realm, activity_stat: ActivityStat) : Boolean

    fun getActivityStat(realm: Realm, activity_type: String): ActivityStat?

    fun getActivityStat(realm: Realm, index: Int): ActivityStat?

    fun getActivityStatsInclusiveMax(realm: Realm, min_index: Int, max_index: Int): RealmResults<ActivityStat>

    /**
     * Includes the lower bound and excludes the upper one, while the InclusiveMax variant does the
     * reverse.
     */
    fun getActivityStatsInclusiveMin(realm: Realm, min_index: Int, max_index: Int): RealmResults<ActivityStat>

    fun getActivityStatsSortedByIndex(realm: Realm): RealmResults<ActivityStat>

}
