/*
 * Stores one tracked activity per type in Realm, with a tracked flag, a display position and a
 * goal. The companion reads and writes these records on the default Realm instance through an
 * ActivityStatInterface. activityStats returns the records in index order and seeds defaults when
 * the store is empty, and trackedStats filters that list. moveStat renumbers the indices to
 * reorder the list, then sets updated_tracked_stats.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Open so that Realm can subclass it, and every parameter has a default, so Kotlin also emits the
 * no-argument constructor that Realm needs.
 */
open class ActivityStat(
        activity_type: String = "",
        is_tracked: Boolean = false,
        index: Int = 0,
        goal: Int = 0) : RealmObject() {

    /**
     * Primary key, so copyToRealmOrUpdate overwrites the existing record of the same type instead
     * of adding a second one.
     */
    @PrimaryKey
    private var activity_type: String = ""
    private var is_tracked: Boolean = false
    private var index: Int = 0
    private var goal: Int = 0

    init {
        this.activity_type = activity_type
        this.is_tracked = is_tracked
        this.index = index
        this.goal = goal
    }

    companion object {

        val activity_stat_model: ActivityStatInterface = ActivityStatModel()
        /**
         * Starts true, and moveStat sets it to true again after each committed reorder.
         */
        var updated_tracked_stats = true

        var new_steps_goal: Int? = null
        var new_heart_rate_goal: Int? = null
        var new_gym_goal: Int? = null

        /**
         * With an empty store this writes steps, gym and heart rate with goals 8000, 60 and 30,
         * and returns those records instead.
         */
        fun activityStats(): ArrayList<ActivityStat> {
            val realm = Realm.getDefaultInstance()
            val stats = activity_stat_model.getActivityStatsSortedByIndex(realm)
            if (stats.isEmpty()) {
                //use default values if none exist
               return initializeActivityStats(8000, 60, 30)
            } else {
                return  ArrayList(stats)
            }
        }

        fun trackedStats(): ArrayList<ActivityStat> {
            return ArrayList(activityStats().filter { it.is_tracked() })
        }

        fun getActivityStat(activity_type: String): ActivityStat? {
            val realm = Realm.getDefaultInstance()
            return activity_stat_model.getActivityStat(realm, activity_type)
        }


        /**
         * Returns the position in the index-sorted list, which equals the stored index only while
         * indices run 0, 1, 2 without gaps. An unknown type gives -1.
         */
        fun getIndex(activity_type: String) : Int? {
            val realm = Realm.getDefaultInstance()
            for ((index, stat) in activity_stat_model.getActivityStatsSortedByIndex(realm).withIndex()) {
                if (stat.getActivity_type() == activity_type) { realm.close(); return index }
            }
            realm.close()
            return -1
        }

        /**
         * Both branches query a range that leaves out sourceIndex, so the moved stat is renumbered
         * only once. It is fetched before any shifting, while its index is still unique. Moving 1
         * to 3 shifts indices 2 and 3 down to 1 and 2, and moving 3 to 1 shifts 1 and 2 up to 2
         * and 3. A missing source returns with no change.
         */
        fun moveStat(sourceIndex: Int, destinationIndex: Int) {
            if (sourceIndex == destinationIndex) return
            val realm = Realm.getDefaultInstance()
            val stat = activity_stat_model.getActivityStat(realm, sourceIndex) ?: run { realm.close(); return }
            if (sourceIndex < destinationIndex) {
                //moving to a higher index: stats after the source up to the destination shift back by one
                val stats = activity_stat_model.getActivityStatsInclusiveMax(realm, sourceIndex, destinationIndex)
                // Changes to managed objects must happen inside a transaction, so the transaction
                // opens before any index is changed.
                realm.beginTransaction()
                stats.map { it.setIndex(it.getIndex() - 1) }
                stat.setIndex(destinationIndex)
            } else {
                //moving to a lower index: stats from the destination up to the source shift forward by one
                val stats = activity_stat_model.getActivityStatsInclusiveMin(realm, destinationIndex, sourceIndex)
                realm.beginTransaction()
                stats.map { it.setIndex(it.getIndex() + 1)}
                stat.setIndex(destinationIndex)
            }
            realm.commitTransaction()
            realm.close()
            updated_tracked_stats = true
        }

        /**
         * Builds three tracked, unmanaged stats at indices 0 to 2 and stores each one in its own
         * transaction. The result is read back from Realm, so callers get managed objects.
         */
        fun initializeActivityStats(steps_goal: Int, gym_goal: Int, heart_rate_goal: Int): ArrayList<ActivityStat> {
            val stats = ArrayList<ActivityStat>()
            val steps = ActivityStat()
            steps.setActivity_type("steps")
            steps.set_tracked(true)
            steps.setIndex(0)
            steps.setGoal(steps_goal)
            stats.add(steps)

            val gym = ActivityStat()
            gym.setActivity_type("gym")
            gym.set_tracked(true)
            gym.setIndex(1)
            gym.setGoal(gym_goal)
            stats.add(gym)

            val heart_rate = ActivityStat()
            heart_rate.setActivity_type("heart rate")
            heart_rate.set_tracked(true)
            heart_rate.setIndex(2)
            heart_rate.setGoal(heart_rate_goal)
            stats.add(heart_rate)

            val realm = Realm.getDefaultInstance()
            for (stat in stats) {
                activity_stat_model.addActivityStat(realm, stat)
            }
            return ArrayList(activity_stat_model.getActivityStatsSortedByIndex(realm))
        }
    }

    fun getActivity_type(): String {
        return activity_type
    }

    fun setActivity_type(activity_type: String) {
        this.activity_type = activity_type
    }

    fun is_tracked(): Boolean {
        return is_tracked
    }

    fun set_tracked(is_tracked: Boolean) {
        this.is_tracked = is_tracked
    }

    fun getIndex(): Int {
        return index
    }

    fun setIndex(index: Int) {
        this.index = index
    }

    fun getGoal(): Int {
        return goal
    }

    fun setGoal(goal: Int) {
        this.goal = goal
    }

}
