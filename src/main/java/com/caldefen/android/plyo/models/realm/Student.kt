/*
 * Stores the student's profile as a Realm object and works out time and points figures from stored
 * Session rows plus the session in progress. The companion looks up the stored student through a
 * shared StudentInterface on the default Realm. Instance methods query Session rows that started
 * between the start of today, or Monday morning, and now, then add up their durations or stored
 * points. The update methods change a field inside a write transaction on the default Realm. All
 * but updateStudentOnboardingStage then send the new value through Student_Networking, keyed by
 * plyo_uid.
 */
package com.caldefen.android.plyo.models.realm

import com.google.firebase.messaging.FirebaseMessaging
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.getMondayMorning
import com.caldefen.android.plyo.getStartOfDay
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.networking.student_networking.Student_Networking
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * Every constructor parameter has a default so Realm can create an empty instance. The class and
 * its properties are open because Realm subclasses model classes.
 */
open class Student(
        @PrimaryKey open var id: Int = 0,
        open var email: String = "",
        open var name: String = "",
        open var first_name: String = "",
        open var last_name: String = "",
        open var date_of_birth: Date = Date(0),
        open var gender: String = "",
        open var points: Int = 100,
        open var date_created: Date = Date(0),
        open var has_been_referred: Boolean = false,
        open var referral_code: String = "",
        open var notifications_allowed: Boolean = false,
        open var brand_achievements_on: Boolean = true,
        open var goal_achievements_on: Boolean = true,
        open var plyo_uid: String = "",
        open var fcm_token: String = "",
        open var onboarding_stage: String = "completed",
        open var date_last_prompted_for_review: Date = Date(0),
        open var has_completed_review: Boolean = false,
        open var profile_image_key: String = ""
) : RealmObject() {

    companion object {
        var add_friend_attempts: Int = 0

        /**
         * A single model instance that every companion lookup goes through.
         */
        val student_model: StudentInterface = StudentModel()

        // The property form the networking code reads; its JVM name keeps it apart from getStudentFromRealm().
        @get:JvmName("studentFromRealm") val studentFromRealm: Student? get() = getStudentFromRealm()

        /**
         * Returns whatever the model finds on the default Realm, or null when no student is
         * stored.
         */
        fun getStudentFromRealm(): Student? {
            val realm = Realm.getDefaultInstance()
            return student_model.getStudent(realm)
        }

        /**
         * Returns true only for a stored student with a non-zero id. An id of 0 also triggers a
         * logout before false is returned.
         */
        fun checkIfStudentExistsInRealm(): Boolean {
            val realm = Realm.getDefaultInstance()
            val student = student_model.getStudent(realm)

            return if (student != null) {
                if (student.id == 0) {
                    // A stored student with id 0 is invalid, so log out
                    CaldeFen.logOut()
                    false
                } else {
                    true
                }
            } else {
                false
            }
        }
    }

    /**
     * Builds a new Student in which each field defaults to this object's value, so callers pass
     * only the fields they want to change.
     */
    fun copy(id: Int = this.id,
             email: String = this.email,
             name: String = this.name,
             first_name: String = this.first_name,
             last_name: String = this.last_name,
             date_of_birth: Date = this.date_of_birth,
             gender: String = this.gender,
             points: Int = this.points,
             date_created: Date = this.date_created,
             has_been_referred: Boolean = this.has_been_referred,
             referral_code: String = this.referral_code,
             notifications_allowed: Boolean = this.notifications_allowed,
             brand_achievements_on: Boolean = this.brand_achievements_on,
             goal_achievements_on: Boolean = this.goal_achievements_on,
             plyo_uid: String = this.plyo_uid,
             fcm_token: String = this.fcm_token,
             onboarding_stage: String = this.onboarding_stage,
             date_last_prompted_for_review: Date = this.date_last_prompted_for_review,
             has_completed_review: Boolean = this.has_completed_review,
             profile_image_key: String = this.profile_image_key): Student {
        return Student(id, email, name, first_name, last_name, date_of_birth, gender, points, date_created,
                has_been_referred, referral_code, notifications_allowed, brand_achievements_on, goal_achievements_on,
                plyo_uid, fcm_token, onboarding_stage, date_last_prompted_for_review, has_completed_review,
                profile_image_key)
    }

    /**
     * Splits the name on single spaces. A comma after the first word marks "Last, First" order, so
     * "Last, First" yields "First" and "First Last" yields "First". An empty name yields an empty
     * string.
     */
    val firstName: String get() {
        var list: List<String> = this.name.split(" ")

        if (list.count() > 1 && list[0].endsWith(",")) {
            return list[1]
        } else {
            return list[0]
        }
    }

    /**
     * Adds points earned in the running session, which are not yet part of the stored points
     * balance.
     */
    val totalPoints: Int get() {
        return this.points + getPointsThisSession()
    }

    //Returns the total time today in seconds
    fun getTimeTodayWithoutCurrent(): Int {
        val realm = Realm.getDefaultInstance()
        // Matches only sessions that started today, so a session that began before midnight is
        // left out even if it ran past it.
        var todays_sessions = realm.where(Session::class.java)
                .between("startDatetime", getStartOfDay(Date()), Date())
                .findAll()

        var count: Double = 0.0

        for (session in todays_sessions) {
            // Each duration in milliseconds is divided by 1000 and kept fractional. The sum is
            // truncated only once, at the return.
            count += (((session.endDatetime.time.toDouble() - session.startDatetime.time.toDouble()) / 1000))
        }
        realm.close()

        return count.toInt()
    }

    fun getTimeThisSession(): Int {
        if (Session.inSession()) {
            var session = Session.currentSession()
            session?.let {
                // The value is elapsed seconds, truncated toward zero.
                return ((Date().time.toDouble() - session.startDatetime.time.toDouble()) / 1000).toInt()
            }
        }
        return 0
    }

    fun getPointsThisSession(): Int {
        if (Session.inSession()) {
            var session = Session.currentSession()
            session?.let {
                // Elapsed hours times the hourly rate, truncated. For example, 1800 s with a
                // balance of 1500 gives 0.5 × 50 = 25 points.
                var points = (((getTimeThisSession().toDouble() / 3600) * pointsMultiplier).toInt())

                //If there's a Friend ID, points (and only points) *2
                if (session.friend_id != 0) {
                    // Doubling happens after truncation, so with a friend the example above gives
                    // 50.
                    points = points * 2
                }

                return points
            }
        }

        return 0
    }

    //Returns total time accrued this week in seconds, including current session
    fun getTimeThisWeek(): Int {
        val realm = Realm.getDefaultInstance()
        // Matches sessions that started from Monday morning up to now.
        var this_weeks_sessions = realm.where(Session::class.java)
                .between("startDatetime", getMondayMorning(Date()), Date())
                .findAll()

        var session_time_this_week: Double = 0.0

        for (session in this_weeks_sessions) {
            session_time_this_week += ((session.endDatetime.time.toDouble() - session.startDatetime.time.toDouble()) / 1000)
        }

        // Running-session seconds are added to the stored totals before truncation.
        session_time_this_week += getTimeThisSession()
        return session_time_this_week.toInt()
    }

    fun getPointsThisWeek(): Int {
        val realm = Realm.getDefaultInstance()
        var this_weeks_sessions = realm.where(Session::class.java)
                .between("startDatetime", getMondayMorning(Date()), Date())
                .findAll()

        var points_this_week = 0

        for (session in this_weeks_sessions) {
            points_this_week += session.points
        }

        // Stored session points plus the live estimate, which uses the current multiplier and
        // friend doubling.
        points_this_week += getPointsThisSession()
        return points_this_week
    }

    /**
     * Points per hour fall as the balance grows. Each bound is exclusive, so a balance of exactly
     * 2000 earns 40 and 7000 or more earns 10.
     */
    val pointsMultiplier: Double get() {
        return when {
            points < 2000 -> 50.0
            points < 3000 -> 40.0
            points < 5000 -> 30.0
            points < 7000 -> 20.0
            else -> 10.0
        }
    }

    fun updateFCMToken(fcm_token: String) {
        // An unchanged token does nothing: no topic subscription, no write and no network call.
        if (this.fcm_token != fcm_token) {
            //Whenever the token changes, subscribe the student to New-Rewards
            FirebaseMessaging.getInstance().subscribeToTopic("New-Rewards")

            val realm = Realm.getDefaultInstance()
            // A managed Realm object can only be changed inside a write transaction, so this
            // object must belong to this thread's default Realm.
            realm.beginTransaction()

            this.fcm_token = fcm_token

            realm.commitTransaction()

            // The server is updated only after the local commit, using the values just stored.
            Student_Networking(this.plyo_uid).updateStudentFCMToken(this.id,
                    this.plyo_uid,
                    this.fcm_token)
        }
    }

    fun updateStudentHasBeenPromptedForReview() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()

        // The same timestamp is then sent to the server, so the local and remote values match.
        this.date_last_prompted_for_review = Date()

        realm.commitTransaction()

        Student_Networking(this.plyo_uid).updateStudentDateLastPromptedForReview(this.id,
                this.plyo_uid,
                this.date_last_prompted_for_review)
    }

    fun updateStudentHasCompletedReview() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()

        this.has_completed_review = true

        realm.commitTransaction()

        Student_Networking(this.plyo_uid).updateStudentHasCompletedReview(this.id,
                this.plyo_uid)
    }

    /**
     * Changes only the local copy; no network call follows.
     */
    fun updateStudentOnboardingStage(onboarding_stage: String) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()

        this.onboarding_stage = onboarding_stage

        realm.commitTransaction()
    }

    fun isDaysSinceDateLastPromptedForReview(over: Int): Boolean {
        // Compares whole elapsed seconds strictly against days × 86400. For example, over = 7
        // needs more than 604800 seconds. With the default Date(0), this is true for any realistic
        // value of over.
        return (((Date().time - this.date_last_prompted_for_review.time).toDouble() / 1000).toInt() > over * 86400)
    }

    fun isDaysSinceDateCreated(over: Int): Boolean {
        // Uses the same whole-second, strictly-greater test, measured from date_created.
        return (((Date().time - this.date_created.time).toDouble() / 1000).toInt() > over * 86400)
    }
}
