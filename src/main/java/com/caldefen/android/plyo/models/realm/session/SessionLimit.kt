/*
 * Decides whether the student has used up the daily session allowance, and records when the limit
 * notification was last shown, in one stored SessionLimit row. isAtSessionLimit adds today's
 * finished session time to the time of the running session. wasLastSessionLimitNotificationToday
 * compares the stored date with today, and addOrUpdateSessionLimit stamps that date, creating the
 * row on first use. Each method opens and closes its own default Realm instance.
 */
package com.caldefen.android.plyo.models.realm.session

import com.caldefen.android.plyo.models.realm.Student

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Calendar
import java.util.Date
import java.util.UUID

open class SessionLimit(
    @PrimaryKey
    open var id: String = UUID.randomUUID().toString(),
    open var last_notification: Date = Date()
): RealmObject() {

    //Students have 3 hours a day of session time
    companion object {

        /**
         * A missing student counts as being at the limit. 10800 is 3 hours in seconds, so 9000
         * already finished today plus 1800 in the running session gives 10800 and returns true.
         */
        fun isAtSessionLimit(): Boolean {

            val student = Student.getStudentFromRealm()

            if (student != null){

                var total_time = student.getTimeTodayWithoutCurrent()

                if(Session.inSession()) {
                    total_time += student.getTimeThisSession()
                }

                if (total_time >= 10800) {
                    return true
                }
            } else {
                return true
            }

            return false
        }

        fun wasLastSessionLimitNotificationToday(): Boolean {

            val mRealm = Realm.getDefaultInstance()

            mRealm.where(SessionLimit::class.java).findFirst()?.let {

                var today = Calendar.getInstance()
                var last_notification = Calendar.getInstance()

                today.time =  Date()
                last_notification.time = it.last_notification

                // Day-of-year and year must both match, so the same date last year does not count
                // as today.
                if (today.get(Calendar.DAY_OF_YEAR) == last_notification.get(Calendar.DAY_OF_YEAR)
                    && today.get(Calendar.YEAR) == last_notification.get(Calendar.YEAR) ) {
                    mRealm.close()
                    return true
                }
            }

            mRealm.close()
            return false
        }

        fun addOrUpdateSessionLimit() {

            val mRealm = Realm.getDefaultInstance()

            val session_limit = mRealm.where(SessionLimit::class.java).findFirst()

            if (session_limit != null) {

                mRealm.beginTransaction()
                session_limit.last_notification = Date()
                mRealm.commitTransaction()

            } else {

                // A new row defaults last_notification to the current time, so creating the row
                // also records this notification.
                val new_limit = SessionLimit()

                mRealm.beginTransaction()
                mRealm.copyToRealmOrUpdate(new_limit)
                mRealm.commitTransaction()
            }
            mRealm.close()
        }
    }
}
