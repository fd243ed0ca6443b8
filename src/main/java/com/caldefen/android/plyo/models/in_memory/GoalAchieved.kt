/*
 * Records when a goal of an activity type was achieved. The companion keeps the downloaded
 * records, a pagination cursor and a request flag in shared state, and builds a Monday-first
 * weekly flag list for one type from them.
 */
package com.caldefen.android.plyo.models.in_memory

import com.caldefen.android.plyo.getMondayMorning
import java.util.Calendar
import java.util.Date

data class GoalAchieved(
        val id: Int,
        val date_achieved: Date,
        val activity_type: String
) {
    companion object {
        var is_requesting_goals_achieved: Boolean = false
        var pagination_timestamp: Date? = null
        var goals_achieved: ArrayList<GoalAchieved> = ArrayList()

        // One flag per day of the current week, Monday first: whether the goal was achieved that day
        fun getGoalAchievedValues(activity_type: String): ArrayList<Boolean> {
            val values: ArrayList<Boolean> = ArrayList()
            val cal = Calendar.getInstance()
            val latest_monday = getMondayMorning(Date())
            val achieved_for_type = goals_achieved.filter { it.activity_type == activity_type }
            for (i in 0..6) {
                // Reset on each pass, since the previous pass left cal one extra day ahead.
                cal.time = latest_monday
                cal.add(Calendar.DATE, i)
                val lower = cal.time
                cal.add(Calendar.DATE, 1)
                val upper = cal.time
                // The lower bound is inclusive and the upper exclusive, so a record exactly on a
                // day boundary counts only for the later day.
                val value = achieved_for_type.any { it.date_achieved >= lower && it.date_achieved < upper }
                values.add(value)
            }
            return values
        }
    }
}
