package com.caldefen.android.plyo.home

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.rewards.MerchantProfileActivity
import com.caldefen.android.plyo.controllers.sign_in.SignInActivity
import com.caldefen.android.plyo.field
import com.caldefen.android.plyo.getStartOfDay
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.models.realm.session.SessionLimit
import com.caldefen.android.plyo.splash_screen.LauncherActivity
import com.caldefen.android.plyo.stubserver.PlyoStubServer
import com.caldefen.android.plyo.type
import com.caldefen.android.plyo.waitUntil
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

internal const val REC = "Recreation & Wellness Center"
internal const val NORTH = "North Recreation Center"
internal val AT_REC = 40.0005 to -83.017       // radius 120 m, far radius 400 m
internal val AT_NORTH = 40.008 to -83.021      // radius 90 m, far radius 300 m
internal val AWAY = 39.99 to -83.0             // about 1.9 km from both
internal fun northOfRec(meters: Int) = AT_REC.first + meters / 111_195.0 to AT_REC.second

/** Ann (university 1, whose gyms are REC and NORTH) signs in on a device that allows location (all the time unless [background] is false). */
internal fun signInAnn(api: ApiServer, background: Boolean = true, history: (PlyoStubServer.Student) -> Unit = {}): Student {
    CaldeFen.logOut()   // nothing left in memory from an earlier user
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    if (background) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    history(api.server.addStudent("ann@school.edu", "secret1", "Ann", "Lee", university_id = 1))
    val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
    signIn.field(R.id.email_editText_fragment).setText("ann@school.edu")
    signIn.field(R.id.password_editText_fragment).type("secret1")
    waitUntil("sign in") { Student.getStudentFromRealm() != null }
    return Student.getStudentFromRealm()!!
}

/** What [activity] started, once the app's requests for location all the time (a second after sign-in and launch) are in. */
internal fun startedOnceAskedForLocation(activity: Activity): List<Intent> {
    val end = System.currentTimeMillis() + 2_000
    waitUntil("location permission requests") { System.currentTimeMillis() > end }
    return generateSequence { shadowOf(activity).nextStartedActivity }.toList()
}

/** Starts the app: LauncherActivity, then the Home screen it opens (the last screen started). */
internal fun openHome() = Robolectric.buildActivity(HomeActivity::class.java, Robolectric.buildActivity(LauncherActivity::class.java)
    .setup().get().let { launcher -> generateSequence { shadowOf(launcher).nextStartedActivity }.last() }).setup()

/** The device gets a GPS fix there. */
internal fun deviceAt(position: Pair<Double, Double>) {
    val locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = position.first; longitude = position.second; time = System.currentTimeMillis()
    })
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun realmWrite(change: () -> Unit) = Realm.getDefaultInstance().run { beginTransaction(); change(); commitTransaction() }

/** Waits for the server's id, then makes the running session begun [minutes] ago, on the device and on the server. */
internal fun sessionStartedAgo(api: ApiServer, minutes: Int): Session {
    waitUntil("session on the server") { Session.currentSession()?.id ?: 0 != 0 }
    val session = Session.currentSession()!!
    val start = Date(System.currentTimeMillis() - minutes * 60_000L)
    realmWrite { session.startDatetime = start; session.endDatetime = start }
    synchronized(api.server) {
        val i = api.server.sessions.indexOfFirst { it.id == session.id }
        api.server.sessions[i] = api.server.sessions[i].run { PlyoStubServer.Session(id, student_id, location_id, start, start, current) }
    }
    return session
}

internal fun shownNotification(): Notification? =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
internal val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
internal val Notification.text get() = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
internal val Notification.opens get() = shadowOf(contentIntent).savedIntents.last()

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val api = ApiServer()

    @Test
    fun arrivingAtSavedLocationsStartsSessionsThere() {
        val student = signInAnn(api)
        val home = openHome().get()
        deviceAt(AWAY)       // far from both gyms: the GPS polling stops, the geofences remain
        deviceAt(AT_REC)
        sessionStartedAgo(api, 60)
        assertEquals(REC, Session.currentSession()!!.location)
        assertTrue(api.server.sessions.single().current)
        assertEquals("Session Started", shownNotification()!!.title)
        assertEquals("You checked into $REC!", shownNotification()!!.text)
        home.loadData()
        assertTrue(home.pulsate!!.isStarted)
        assertEquals("150", home.findViewById<android.widget.TextView>(R.id.home_points_textview).text)

        deviceAt(AT_NORTH)   // straight on to the other gym
        waitUntil("second session") { api.server.sessions.size == 2 && Session.currentSession()?.id ?: 0 != 0 }
        assertEquals(NORTH, Session.currentSession()!!.location)
        assertEquals(150, student.points)
        assertEquals(listOf(false, true), api.server.sessions.map { it.current })
        assertEquals(50, api.server.sessions[0].points)
    }

    @Test
    fun leavingTheFarRadiusEndsTheSessionWithTheServersCampaign() {
        val student = signInAnn(api)
        openHome()
        deviceAt(AWAY)
        deviceAt(AT_REC)
        sessionStartedAgo(api, 40)
        deviceAt(northOfRec(300))    // outside the radius, inside the far radius
        assertTrue(Session.inSession())
        deviceAt(northOfRec(500))
        assertFalse(Session.inSession())
        assertEquals(133, student.points)
        waitUntil("campaign") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))    // the image loader batches its results
            shownNotification()?.title == "Great workout, Ann!"
        }
        assertEquals("You have 133 points. Refuel with a smoothie from Fuel Smoothies.", shownNotification()!!.text)
        assertNotNull(shownNotification()!!.getLargeIcon())
        assertEquals(133, api.server.student("ann@school.edu")!!.points)
        assertEquals(33, api.server.sessions.single().points)

        val tapped = shownNotification()!!.opens
        assertEquals(MerchantProfileActivity::class.java.name, tapped.component!!.className)
        assertEquals(1, tapped.getSerializableExtra("merchant_id"))
        Robolectric.buildActivity(MerchantProfileActivity::class.java, tapped).setup()
        waitUntil("impression opened") { api.server.impressions.single().opened }
    }

    @Test
    fun gpsPollingStartsEndsAndStops() {
        signInAnn(api, background = false)   // no geofences without "all the time"
        val home = openHome().get()
        deviceAt(AT_REC)
        waitUntil("session") { Session.inSession() }
        deviceAt(northOfRec(300))
        assertTrue(Session.inSession())
        deviceAt(northOfRec(500))
        assertFalse(Session.inSession())
        deviceAt(northOfRec(600))   // farther than 250 m from every gym: polling stops
        deviceAt(AT_REC)
        assertFalse(Session.inSession())
        waitUntil("server told") { api.server.sessions.singleOrNull()?.current == false }
        startedOnceAskedForLocation(home)   // asked while here, not in the next test
    }

    @Test
    fun notificationChannelsExistAndSessionNotificationsOpenHome() {
        signInAnn(api)
        val app = RuntimeEnvironment.getApplication()
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet()
        assertEquals(setOf("plyo_channel_id", app.getString(R.string.fcm_notification_channel_id),
            app.getString(R.string.cnc_notification_channel_id)), channels)
        val home = openHome().get()
        home.findViewById<View>(R.id.total_points_constraintLayout).performClick()
        assertEquals("Session Started", shownNotification()!!.title)
        assertEquals(HomeActivity::class.java.name, shownNotification()!!.opens.component!!.className)
        sessionStartedAgo(api, 1)
        home.findViewById<View>(R.id.total_points_constraintLayout).performClick()
        // A short session has no campaign: the default text
        waitUntil("end notification") { shownNotification()?.title == "Session Ended" }
        assertEquals("You checked out of $REC! You have 100 points to spend on rewards.", shownNotification()!!.text)
        assertEquals(HomeActivity::class.java.name, shownNotification()!!.opens.component!!.className)
    }

    @Test
    fun sessionPointsFollowTheMultiplierTiers() {
        val student = signInAnn(api)
        val tiers = listOf(0, 1999, 2000, 2999, 3000, 4999, 5000, 6999, 7000).map { points ->
            realmWrite { student.points = points }
            student.pointsMultiplier
        }
        assertEquals(listOf(50.0, 50.0, 40.0, 40.0, 30.0, 30.0, 20.0, 20.0, 10.0), tiers)

        realmWrite { student.points = 1999 }
        Session.startSession(REC)
        sessionStartedAgo(api, 90)
        assertEquals(1999 + 75, student.totalPoints)   // the running session counts, at the stored points' tier
        Session.endAndRestartSession()                   // as when redeeming more than the stored points
        assertEquals(2074, student.points)
        waitUntil("end on server") { api.server.sessions.firstOrNull()?.current == false }
        assertEquals(75, api.server.sessions[0].points)
        assertEquals(2074, api.server.student("ann@school.edu")!!.points)

        val second = sessionStartedAgo(api, 90)
        realmWrite { second.friend_id = 7 }
        assertEquals(2074 + 120, student.totalPoints)   // 40 an hour now, doubled with a friend
        Session.endSession()
        assertEquals(2194, student.points)
        assertEquals(120, second.points)
    }

    @Test
    fun dailyLimitCountsTodayCapsTheEndAndBlocksNewSessions() {
        val today = getStartOfDay(Date())
        val student = signInAnn(api) {
            val yesterday = Date(today.time - 86_400_000L)
            api.server.sessions.add(PlyoStubServer.Session(90, it.id, 1, yesterday, Date(yesterday.time + 4 * 3_600_000L), false, points = 200))
            api.server.sessions.add(PlyoStubServer.Session(91, it.id, 1, today, Date(today.time + 2 * 3_600_000L), false, points = 100))
        }
        Session.startSession(REC)
        sessionStartedAgo(api, 59)
        assertFalse(SessionLimit.isAtSessionLimit())     // yesterday does not count
        sessionStartedAgo(api, 61)
        assertTrue(SessionLimit.isAtSessionLimit())
        Session.endSession()
        val ended = Session.session_model.getSession(Realm.getDefaultInstance(), api.server.sessions.last().id)!!
        assertEquals(60 * 60_000L, ended.endDatetime.time - ended.startDatetime.time)   // capped at 3 hours today
        assertEquals(150, student.points)
        assertEquals("Description: You’ve reached your 3-hour session limit for the day. You have 150 points to spend on rewards!",
            shownNotification()!!.text)

        Session.startSession(REC)
        assertFalse(Session.inSession())
        assertFalse(SessionLimit.wasLastSessionLimitNotificationToday())
        SessionLimit.addOrUpdateSessionLimit()
        assertTrue(SessionLimit.wasLastSessionLimitNotificationToday())
        realmWrite { Realm.getDefaultInstance().where(SessionLimit::class.java).findFirst()!!.last_notification = Date(today.time - 1) }
        assertFalse(SessionLimit.wasLastSessionLimitNotificationToday())
    }
}
