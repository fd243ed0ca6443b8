/*
 * Stores each check-in at a location as a Realm row and runs its lifecycle through the companion
 * object, where the open session is the row whose currentSession flag is true. startSession adds
 * the row through session_model, reports it to the server and starts a shared timer that calls
 * updateSession every minute on the UI thread. updateSession ends the session once the daily limit
 * is reached or GPS is off, and deletes it when location permission is missing. endSession first
 * runs finishSessionInRealm, which sets end time, status and points in one transaction, then
 * either syncs the result or deletes the row when points came out negative.
 */
package com.caldefen.android.plyo.models.realm.session

import android.content.Context
import android.location.LocationManager

import androidx.core.app.NotificationManagerCompat

import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.getMondayMorning
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.CheckoutNotificationCampaign_Networking
import com.caldefen.android.plyo.networking.Session_Networking
import com.caldefen.android.plyo.networking.student_networking.Student_Networking

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Calendar
import java.util.Date
import java.util.Timer

import kotlin.concurrent.timerTask

import org.jetbrains.anko.runOnUiThread

/**
 * Every constructor parameter has a default, which gives Realm the no-argument constructor it
 * needs, and the class is open so Realm can subclass it; points stays 0 until finishSessionInRealm
 * computes it.
 */
open class Session(
    @PrimaryKey
    var id: Int = 0,
    var startDatetime: Date = Date(),
    var endDatetime: Date = Date(),
    var currentSession: Boolean = true,
    var friend_id: Int = 0,
    var location: String = "Recreation & Wellness Center",
    var hasShownAddFriendAttempt: Boolean = false,
    var isSyncedWithServer: Boolean = false,
    var points: Int = 0
) : RealmObject() {

    /**
     * Written by hand because Kotlin data classes cannot be open; it builds a new Session that is
     * not added to any realm, taking each field from this object unless an argument overrides it.
     */
    fun copy(
        id: Int = this.id,
        startDatetime: Date = this.startDatetime,
        endDatetime: Date = this.endDatetime,
        currentSession: Boolean = this.currentSession,
        friend_id: Int = this.friend_id,
        location: String = this.location,
        hasShownAddFriendAttempt: Boolean = this.hasShownAddFriendAttempt,
        isSyncedWithServer: Boolean = this.isSyncedWithServer,
        points: Int = this.points
    ): Session {
        return Session(id, startDatetime, endDatetime, currentSession, friend_id, location,
            hasShownAddFriendAttempt, isSyncedWithServer, points)
    }

    /**
     * The end time must be set before points are computed, because points come from end minus
     * start; all three updates share one transaction on the default instance, so this must be
     * called on a managed session.
     */
    fun finishSessionInRealm() {
        val realm : Realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        updateSessionEndTime()
        updateSessionStatus()
        updateSessionPoints()
        realm.commitTransaction()
    }

    /**
     * Points are the session hours times the student's multiplier, truncated toward zero: 90
     * minutes with multiplier 10 gives 1.5 × 10 = 15, doubled to 30 when a friend is set; a
     * negative result is kept on the session but not added to the student.
     */
    private fun updateSessionPoints() {
        var student = Student.getStudentFromRealm()
        if (student != null) {
            this.points = ((this.endDatetime.time - this.startDatetime.time) / 1000.0 / 60.0 / 60.0 * student.pointsMultiplier).toInt()
            if (this.friend_id != 0) {
                this.points *= 2
            }
            if (this.points >= 0) {
                student.points = student.points + this.points
            }
        }
    }

    private fun updateSessionStatus() {
        this.currentSession = false
    }

    /**
     * At the limit the end time is capped at the current session's start plus whatever remains of
     * 3 hours; the value from getTimeTodayWithoutCurrent is added as seconds. With 9000 s already
     * logged today, 10800 − 9000 = 1800, so the end time is start + 30 min. If the student is
     * already past 3 hours, the end time falls before the start and the points come out negative.
     */
    private fun updateSessionEndTime() {
        if(SessionLimit.isAtSessionLimit()) {
            val session = Companion.currentSession()
            if (session != null) {
                val student = Student.getStudentFromRealm()
                if (student != null) {
                    val secondsLeftInSessionLimit = 3 * 60 * 60 - student.getTimeTodayWithoutCurrent()
                    val now = Calendar.getInstance()
                    now.time = session.startDatetime
                    now.add(Calendar.SECOND, secondsLeftInSessionLimit)
                    this.endDatetime = now.time
                }
            }
        } else { this.endDatetime = Date() }
    }

    companion object {
        /**
         * Shared by all sessions; null means no refresh is scheduled, which is what inSession
         * checks before scheduling one.
         */
        private var timer: Timer? = null

        val session_model: SessionInterface = SessionModel()

        /**
         * Returns the first row flagged as current, read from the default instance, or null when
         * none exists.
         */
        fun currentSession(): Session? {
            val realm = Realm.getDefaultInstance()
            val currentSession = realm.where(Session::class.java)
                .equalTo("currentSession", true)
                .findFirst()
            return currentSession
        }

        /**
         * Besides answering the question, it restarts the refresh timer when a session exists but
         * no timer is set, for example after the process has been recreated.
         */
        fun inSession(): Boolean {
            val realm = Realm.getDefaultInstance()
            val currentSession = realm.where(Session::class.java)
                .equalTo("currentSession", true)
                .findFirst()
            if (currentSession != null && timer == null) {
                scheduleRefreshTimer()
            }
            return currentSession != null
        }

        fun startSessionIfNecessaryBasedOnLocation() {
            CaldeFen.mCaldeFen.location_manager.requestGrantLocationPermissionIfNecessary()
            CaldeFen.mCaldeFen.location_manager.startSessionLocationMonitoring()
        }

        /**
         * Does nothing when a session is already open; when the daily limit is reached, it stops
         * location monitoring instead of opening a session. The student lookup uses !!, so a
         * missing student throws after the row has already been added.
         */
        fun startSession(location: String) {
            if (!inSession()) {
                if (!SessionLimit.isAtSessionLimit()) {
                    val realm = Realm.getDefaultInstance()
                    val session = Session()
                    session.location = location
                    session_model.addSession(realm, session)
                    val student = Student.getStudentFromRealm()
                    val plyo_uid = student!!.plyo_uid
                    Session_Networking(plyo_uid).createSession(session)
                    scheduleRefreshTimer()
                    CaldeFen.mCaldeFen.notification_manager.sendNotification("Session Started", "You checked into " + location + "!")
                    CaldeFen.mCaldeFen.reloadHomeActivity()
                    CaldeFen.mCaldeFen.reloadLocations()
                } else {
                    CaldeFen.mCaldeFen.location_manager.stopSessionLocationMonitoring()
                }
            }
        }

        /**
         * With no location given, any open session is ended; with a location, a call naming a
         * different location than the open session's is ignored.
         */
        fun endSession(location: String? = null) {
            val session = currentSession()
            if (session != null && (location == null || location == session.location)) {
                session.finishSessionInRealm()
                // Negative points, which come from a capped end time earlier than the start, cause
                // the session to be deleted locally and never sent to the server.
                if (session.points >= 0) {
                    val student = Student.getStudentFromRealm()
                    val plyo_uid = student!!.plyo_uid
                    Session_Networking(plyo_uid).endSession(session)
                    sendEndSessionNotification(session)
                } else {
                    val realm = Realm.getDefaultInstance()
                    realm.beginTransaction()
                    session.deleteFromRealm()
                    realm.commitTransaction()
                }
                removeRefreshTimer()
                CaldeFen.mCaldeFen.reloadHomeActivity()
                CaldeFen.mCaldeFen.reloadLocations()
            }
        }

        /**
         * Unlike endSession, this sends no notification and does not check the limit; the finished
         * row stays in Realm while a fresh row for the same location becomes the current one.
         */
        fun endAndRestartSession() {
            val student = Student.getStudentFromRealm()
            if (student != null) {
                val session = currentSession()
                if (session != null) {
                    val lastLocation = session.location
                    // The refresh timer is left running for the replacement session.
                    //finish the current session in realm
                    session.finishSessionInRealm()
                    Session_Networking(student.plyo_uid).endSession(session)

                    //start a new session for the same location
                    val newSession = Session()
                    newSession.location = lastLocation

                    val realm = Realm.getDefaultInstance()
                    session_model.addSession(realm, newSession)
                    Session_Networking(student.plyo_uid).createSession(newSession)
                    CaldeFen.mCaldeFen.reloadHomeActivity()
                    CaldeFen.mCaldeFen.reloadLocations()
                }
            }
        }

        /**
         * At the limit a fixed message is sent. Otherwise the checkout text is requested from the
         * server with local defaults, and the student's notifications_allowed flag is synced to
         * match the system setting.
         */
        private fun sendEndSessionNotification(session: Session) {
            if (SessionLimit.isAtSessionLimit()) {
                val student = Student.getStudentFromRealm() ?: return
                CaldeFen.mCaldeFen.notification_manager.sendNotification("Session Ended", "Description: You’ve reached your 3-hour session limit for the day. You have " + student!!.points + " points to spend on rewards!")
            } else {
                val student = Student.getStudentFromRealm()
                if (student != null) {
                    if (NotificationManagerCompat.from(CaldeFen.mCaldeFen).areNotificationsEnabled()) {
                        // The duration is sent in whole seconds, for example 5400 for a 90-minute
                        // session.
                        val timeSpentInSeconds = ((session.endDatetime.time - session.startDatetime.time) / 1000.0).toInt()
                        CheckoutNotificationCampaign_Networking(student.plyo_uid)
                            .getCheckoutNotification(
                                session_time = timeSpentInSeconds,
                                default_title = "Session Ended",
                                default_content = "You checked out of ${session.location}! You have ${student.points} points to spend on rewards.")
                        if (!student.notifications_allowed) {
                            Student_Networking(student.plyo_uid).updateStudentNotificationsAllowed(student, true)
                        }
                    } else {
                        if(student.notifications_allowed) {
                            Student_Networking(student.plyo_uid).updateStudentNotificationsAllowed(student, false)

                        }
                    }
                }
            }
        }

        /**
         * Deletes finished sessions that started before Monday morning of the current week; the
         * lower bound of Long.MIN_VALUE makes the range cover everything earlier than that.
         */
        fun removeOldSessions() {
            //always update before removing anything.
            updateSession()
            val realm = Realm.getDefaultInstance()
            val oldSessions = realm.where(Session::class.java)
                .equalTo("currentSession", false)
                .between("startDatetime", Date(Long.MIN_VALUE), getMondayMorning(Date()))
                .findAll()
            realm.beginTransaction()
            oldSessions.deleteAllFromRealm()
            realm.commitTransaction()
        }

        /**
         * The first run comes after 60 s and later runs follow every 60 s; each run is posted to
         * the UI thread, where the other Realm calls here run, because Realm instances are
         * confined to their thread.
         */
        private fun scheduleRefreshTimer() {
            timer = Timer()
            timer?.scheduleAtFixedRate(timerTask {
                CaldeFen.mCaldeFen.runOnUiThread {
                    updateSession()
                }
            }, 60 * 1000, 60 * 1000)
        }

        /**
         * Setting the field back to null after cancelling lets inSession schedule a new timer for
         * the next session.
         */
        private fun removeRefreshTimer(){
            timer?.cancel()
            timer?.purge()
            timer = null
        }

        /**
         * Called by the timer and by removeOldSessions; once no session is open it stops the
         * timer.
         */
        internal fun updateSession() {
            if (inSession()) {
                var session = currentSession()
                if (session == null) {
                    return
                }
                // An id of 0 is the constructor default, so the session is treated as not yet
                // created on the server and creation is retried on each tick.
                if (session.id == 0) {
                    val student = Student.getStudentFromRealm()
                    student ?: return
                    Session_Networking(student.plyo_uid).createSession(session)
                }
                if (SessionLimit.isAtSessionLimit()) {
                    endSession()
                } else {
                    val service = CaldeFen.mCaldeFen.getSystemService(Context.LOCATION_SERVICE)
                    val locationManager = service as? LocationManager
                    val gpsEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
                    // With GPS on but permission revoked, every current session is deleted without
                    // awarding points and the timer is stopped; with GPS off, the session is ended
                    // normally instead.
                    if (gpsEnabled) {
                        val hasGrantedLocationPermission: Boolean = CaldeFen.mCaldeFen.location_manager.hasGrantedLocationPermission()
                        if(!hasGrantedLocationPermission) {
                            val realm = Realm.getDefaultInstance()
                            realm.beginTransaction()
                            realm.where(Session::class.java)
                                    .equalTo("currentSession", true)
                                    .findAll()
                                    .deleteAllFromRealm()
                            realm.commitTransaction()
                            removeRefreshTimer()
                        }
                        CaldeFen.mCaldeFen.reloadHomeActivity()
                    } else {
                        endSession()
                    }
                }
            } else {
                removeRefreshTimer()
            }
        }

        /**
         * Deletes every session whose given date field equals value. An open session is simply
         * dropped and its monitoring stopped. A finished session has its non-negative points taken
         * back from the student first.
         */
        fun removeFlaggedSession(field:String, value: Date) {
            val realm = Realm.getDefaultInstance()
            val sessions = realm
                    .where(Session::class.java)
                    .equalTo(field, value)
                    .findAll()

            for(session in sessions) {
                if (session.currentSession) {
                    realm.beginTransaction()
                    session.deleteFromRealm()
                    realm.commitTransaction()
                    CaldeFen.mCaldeFen.location_manager.stopSessionLocationMonitoring()
                    removeRefreshTimer()
                    CaldeFen.mCaldeFen.reloadHomeActivity()
                } else {
                    realm.beginTransaction()
                    if (session.points >= 0) {
                        var student = Student.getStudentFromRealm()
                        // Without a student the transaction is rolled back and the method returns,
                        // leaving any remaining matching sessions in place.
                        student ?: run { realm.cancelTransaction(); return }
                        student.points = student.points - session.points
                    }
                    session.deleteFromRealm()
                    realm.commitTransaction()
                }
            }
        }
    }
}
