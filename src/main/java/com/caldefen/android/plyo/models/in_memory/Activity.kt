/*
 * Describes one scored activity and keeps shared download state in the companion: the accumulated
 * list, a pagination cursor, in-progress and completion flags, and the time of the last download
 * attempt.
 */
package com.caldefen.android.plyo.models.in_memory

import java.util.Date

data class Activity(
        val id: Int,
        val activity_type: String,
        val date: Date,
        val points: Int,
        val count: Int
) {
    companion object {
        var is_requesting_activities: Boolean = false
        var pagination_timestamp: Date? = null
        var activities: ArrayList<Activity> = ArrayList()
        var downloaded_all_activities: Boolean = false
        var last_download_attempt: Date = Date(Long.MIN_VALUE)

        /**
         * Restores every field except is_requesting_activities to its initial value.
         */
        fun resetDownloadedActivities() {
            activities.clear()
            downloaded_all_activities = false
            pagination_timestamp = null
            last_download_attempt = Date(Long.MIN_VALUE)
        }
    }
}
