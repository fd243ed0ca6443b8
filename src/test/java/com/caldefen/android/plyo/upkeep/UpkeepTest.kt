/*
 * These tests sign a student in through SignInActivity against the PlyoStubServer held by the
 * ApiServer rule, then drive app code (Session, FailedSessionUpload, LauncherActivity,
 * ActivityStat, ActivityStat_Networking). Each test checks both the local Realm and what the
 * server now holds. Setting the plyo.api.url system property to an address with no listener, or
 * back to api.server.url, decides whether the app's calls fail or reach the server. Every test
 * calls signIn first, because the Realm student, the server account and the location permissions
 * all come from it.
 */
package com.caldefen.android.plyo.upkeep

import android.Manifest
import android.os.Looper
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.sign_in.SignInActivity
import com.caldefen.android.plyo.field
import com.caldefen.android.plyo.models.realm.ActivityStat
import com.caldefen.android.plyo.models.realm.PromoCode
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.FailedSessionUpload
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.nextStartedIntent
import com.caldefen.android.plyo.networking.ActivityStatGoals
import com.caldefen.android.plyo.networking.ActivityStat_Networking
import com.caldefen.android.plyo.networking.PlyoHashAuthInterceptor
import com.caldefen.android.plyo.splash_screen.LauncherActivity
import com.caldefen.android.plyo.stubserver.PlyoStubServer
import com.caldefen.android.plyo.type
import com.caldefen.android.plyo.waitUntil
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Date

/** Failed session uploads, launch clean-up and activity stats, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UpkeepTest {
    @get:Rule val api = ApiServer()

    /**
     * A getter, so every use calls Realm.getDefaultInstance again rather than reusing one instance
     * held by the test.
     */
    private val realm get() = Realm.getDefaultInstance()
    /**
     * One hour in milliseconds; the retry test lays out its sessions as hour offsets from t.
     */
    private val hour = 3_600_000L

    @Test
    fun aSessionMadeWhileTheServerIsDownIsSentOnTheNextLaunch() {
        val student = signIn()
        // Nothing is expected to answer on port 1, so the create call fails and leaves a
        // FailedSessionUpload behind; the wait on the next line depends on that.
        System.setProperty("plyo.api.url", "http://127.0.0.1:1/")     // the device is offline: no server answers
        Session.startSession("Recreation & Wellness Center")
        waitUntil("failed create kept") { uploads().isNotEmpty() }
        Session.endSession()
        idleNetwork()
        // single() fails if the failed end added a second record; the end is expected to update
        // the same one, which keeps id 0 because the server never issued an id.
        val kept = uploads().single()
        val local = Session.session_model.getSession(realm, 0)!!
        assertEquals(listOf(0, local.startDatetime, local.endDatetime, false, 1),
            listOf(kept.id, kept.startDatetime, kept.endDatetime, kept.currentSession, kept.location_id))

        System.setProperty("plyo.api.url", api.server.url)     // online again
        // Starting LauncherActivity is what retries the kept upload; the upload list empties once
        // the server has answered.
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        waitUntil("upload accepted") { uploads().isEmpty() }
        val sent = api.server.sessions.single()
        assertEquals(listOf(student.id, 1, local.startDatetime, local.endDatetime, false),
            listOf(sent.student_id, sent.location_id, sent.start, sent.end, sent.current))
    }

    @Test
    fun retriesFollowTheServersAnswer() {
        val student = signIn()
        // A day back, so every date laid out below, up to t + 9 hours, still lies in the past.
        val t = System.currentTimeMillis() - 24 * hour
        // The server's copies of 101 and 102 start at t and t + 5 hours, so kept 102, ending at t
        // + 4 hours, ends before its server start.
        api.server.sessions.add(PlyoStubServer.Session(101, student.id, 1, Date(t), Date(t), true))
        api.server.sessions.add(PlyoStubServer.Session(102, student.id, 1, Date(t + 5 * hour), Date(t + 5 * hour), true))
        // Sessions as the app kept them: each failed upload and its finished local session share their dates.
        fun kept(id: Int, start: Long, end: Long, location_id: Int, points: Int) {
            FailedSessionUpload.failed_session_model.addFailedUpload(realm, FailedSessionUpload(id, Date(start), Date(end),
                false, 0, location_id, points))
            Session.session_model.addSession(realm, Session(id, Date(start), Date(end), false, points = points))
        }
        kept(101, t, t + hour, 1, 50)                     // ended: accepted
        kept(102, t + 3 * hour, t + 4 * hour, 1, 20)      // ended before the server's start: 400
        kept(103, t + 6 * hour, t + 7 * hour, 1, 30)      // ended, unknown to the server: 404
        kept(0, t + 8 * hour, t + 9 * hour, 3, 10)        // created at another university's gym: 400
        // Expected total after the retries: 500 − 20 − 10 = 470, since only the sessions refused
        // with 400 (102 and 0) take back their points; 101 and 103 keep theirs.
        realm.beginTransaction()
        student.points = 500
        realm.commitTransaction()

        // Every kept upload gets an answer, whether accepted or refused, so the wait ends with the
        // list empty in both cases.
        FailedSessionUpload.retryFailedUploads()
        waitUntil("all answered") { uploads().isEmpty() }
        val ended = api.server.sessions.first { it.id == 101 }
        assertEquals(listOf(Date(t + hour), false, 50), listOf(ended.end, ended.current, ended.points))
        // A 400 drops the flagged session and the points it gave; the 404 leaves the session alone.
        assertEquals(listOf(101, 103), realm.where(Session::class.java).findAll().map { it.id }.sorted())
        assertEquals(470, Student.getStudentFromRealm()!!.points)
        // Still two: the refused create for id 0 added no session on the server.
        assertEquals(2, api.server.sessions.size)
    }

    @Test
    fun launchDeletesFinishedSessionsFromBeforeMondayAndDayOldPromoCodes() {
        signIn()
        // Local midnight of this week's Monday (today, if today is Monday); session 1 starts a
        // second before it and session 2 a second after.
        val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val now = System.currentTimeMillis()
        for ((id, start) in listOf(1 to monday - 1000, 2 to monday + 1000)) {
            Session.session_model.addSession(realm, Session(id, Date(start), Date(start + 1000), false))
        }
        // Codes 25 and 23 hours old, on either side of the one-day cut, so only reward 11 should
        // survive the launch.
        for ((reward_id, hours) in listOf(10 to 25, 11 to 23)) {
            PromoCode.promocode_model.addPromoCode(realm, PromoCode(reward_id, "CODE$reward_id", Date(now - hours * hour)))
        }

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Drains every intent the launcher started; a signed-in student should lead to
        // HomeActivity alone.
        assertEquals(listOf(HomeActivity::class.java.name),
            generateSequence { launcher.nextStartedIntent() }.mapNotNull { it.component?.className }.toList())
        assertEquals(listOf(2), realm.where(Session::class.java).findAll().map { it.id })
        assertEquals(listOf(11), realm.where(PromoCode::class.java).findAll().map { it.reward_id })
    }

    @Test
    fun activityStatsAreSeededReorderedAndSentToTheServer() {
        val student = signIn()
        // Each string is "type index goal tracked", as built by stats().
        assertEquals(listOf("steps 0 8000 true", "gym 1 60 true", "heart rate 2 30 true"), stats())

        // The stat at 0 (steps) moves to 2 and the other two shift down one place; moveStat(1, 0)
        // then brings heart rate from 1 to the front.
        ActivityStat.moveStat(0, 2)
        assertEquals(listOf("gym 0 60 true", "heart rate 1 30 true", "steps 2 8000 true"), stats())
        ActivityStat.moveStat(1, 0)
        assertEquals(listOf("heart rate 0 30 true", "gym 1 60 true", "steps 2 8000 true"), stats())

        val gym = ActivityStat.getActivityStat("gym")!!
        // Both changes are committed in one transaction before the networking calls read them.
        realm.beginTransaction()
        gym.set_tracked(false)
        ActivityStat.getActivityStat("steps")!!.setGoal(10000)
        realm.commitTransaction()
        val networking = ActivityStat_Networking(student.plyo_uid)
        networking.updateActivityStatIndexes()
        networking.updateActivityStatTracking(gym)
        var goals: ActivityStatGoals? = null
        networking.updateActivityStatGoals(object : Callback<ActivityStatGoals> {
            override fun onResponse(call: Call<ActivityStatGoals>, response: Response<ActivityStatGoals>) { goals = response.body() }
            override fun onFailure(call: Call<ActivityStatGoals>, t: Throwable) {}
        })
        waitUntil("goals answered") { goals != null }
        idleNetwork()
        assertEquals(ActivityStatGoals(steps_goal = 10000, heart_rate_goal = 30, gym_goal = 60), goals)
        // The server only sets what it was sent: indexes for all three, goals for all three, but
        // is_tracked only for gym, so steps and heart rate stay null.
        val held = api.server.student("ann@school.edu")!!.activity_stats
        assertEquals(listOf("steps 2 10000 null", "gym 1 60 false", "heart rate 0 30 null"),
            listOf("steps", "gym", "heart rate").map { held[it]!!.run { "$it $index $goal $is_tracked" } })
    }

    /** Signs Ann in through the sign-in screen (university 1: Recreation & Wellness Center, id 1), location allowed. */
    private fun signIn(): Student {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Passing university 1 makes the server fill in that university's locations, which
        // includes location 1, the one the sessions use.
        api.server.addStudent("ann@school.edu", "secret1", "Ann", "Lee", university_id = 1)
        val screen = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        screen.field(R.id.email_editText_fragment).setText("ann@school.edu")
        screen.field(R.id.password_editText_fragment).type("secret1")
        // Takes the home screen's start, and any permission request a location timer left, off the queue
        waitUntil("sign in") { generateSequence { screen.nextStartedIntent() }.any { it.component != null } }
        return Student.getStudentFromRealm()!!
    }

    private fun uploads() = FailedSessionUpload.failed_session_model.getFailedUploads(realm)

    /**
     * Builds the same "type index goal tracked" strings the assertions compare against, in
     * activityStats() order.
     */
    private fun stats() = ActivityStat.activityStats().map { "${it.getActivity_type()} ${it.getIndex()} ${it.getGoal()} ${it.is_tracked()}" }

    /** Until no request is in flight and every answer has been handled (all clients share one dispatcher). */
    private fun idleNetwork() {
        val dispatcher = PlyoHashAuthInterceptor.getPlyoAuthClient("").dispatcher()
        waitUntil("network idle") {
            // Checking the main looper as well as the dispatcher's running and queued counts makes
            // sure callbacks posted back to the main thread have also run.
            dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle
        }
    }
}
