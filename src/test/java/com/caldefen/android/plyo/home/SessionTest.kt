/*
 * Runs whole-app session scenarios under Robolectric: a test student signs in through the sign-in
 * screen, Home is opened through the launcher, and simulated GPS fixes move the device between two
 * saved gyms so that sessions start and end by themselves. The top-level helpers are shared by the
 * tests below. deviceAt feeds a fix and drains the main looper. sessionStartedAgo back-dates the
 * running session both in Realm and on the test server, so that point totals can be checked. shown
 * reads the newest posted notification. Every test signs in first, since the helpers and
 * assertions read the signed-in Student from Realm.
 */
package com.caldefen.android.plyo.home

import android.Manifest.permission.*
import android.app.*
import android.content.Intent
import android.graphics.Bitmap
import android.location.*
import android.location.LocationManager.*
import android.os.Looper
import android.view.View
import com.caldefen.android.plyo.*
import com.caldefen.android.plyo.controllers.rewards.MerchantProfileActivity
import com.caldefen.android.plyo.controllers.sign_in.SignInActivity
import com.caldefen.android.plyo.models.realm.DailyExercise
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.*
import com.caldefen.android.plyo.splash_screen.LauncherActivity
import com.caldefen.android.plyo.stubserver.PlyoStubServer
import io.realm.Realm
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

/**
 * These names are compared with Session.location and with notification texts, so they must equal
 * the names the gyms are stored under.
 */
internal const val REC = "Recreation & Wellness Center"   // radius 120 m, far radius 400 m
internal const val NORTH = "North Recreation Center"      // radius 90 m, far radius 300 m
/**
 * Pairs are latitude to longitude; each point lies inside its gym's near radius, which the tests
 * that start sessions there depend on.
 */
internal val AT_REC = 40.0005 to -83.017
internal val AT_NORTH = 40.008 to -83.021
internal val AWAY = 39.99 to -83.0                         // 1.9 km from both
/**
 * Moves due north by adding meters / 111,195 to the latitude. northOfRec(300) lands about 0.0027
 * degrees north of AT_REC: past REC's 120 m radius but still inside its 400 m far radius.
 */
internal fun northOfRec(meters: Int) = AT_REC.first + meters / 111_195.0 to AT_REC.second

/** Ann of university 1 (gyms REC and NORTH) signs in, location allowed (all the time unless not [background]). */
internal fun signInAnn(api: ApiServer, background: Boolean = true, history: (PlyoStubServer.Student) -> Unit = {}): Student {
    CaldeFen.logOut()   // no lists left in memory by other tests
    // Foreground location is always granted; only the all-the-time permission depends on the flag.
    shadowOf(getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    if (background) shadowOf(getApplication()).grantPermissions(ACCESS_BACKGROUND_LOCATION)
    // The callback runs on the server record before the sign-in screen opens, so anything it adds,
    // such as past sessions, is already there when the account is fetched.
    history(api.server.addStudent("ann@school.edu", "secret1", "Ann", "Lee", university_id = 1))
    val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
    signIn.field(R.id.email_editText_fragment).setText("ann@school.edu")
    signIn.field(R.id.password_editText_fragment).type("secret1")
    // Polls until sign-in has saved the student in Realm, which is what the return value reads.
    waitUntil("sign in") { Student.getStudentFromRealm() != null }
    return Student.getStudentFromRealm()!!
}

/** LauncherActivity, then the Home screen it starts. */
internal fun openHome() = Robolectric.buildActivity(HomeActivity::class.java, Robolectric.buildActivity(LauncherActivity::class.java)
    .setup().get().let { launcher -> generateSequence { launcher.nextStartedIntent() }.last() }).setup()

/** What was started, once the requests for location all the time (a second after sign-in and launch) are in. */
internal fun startedOnceAskedForLocation(activity: Activity): List<Intent> {
    // Waits two seconds of wall-clock time, a margin over the one-second delay described above. It
    // then drains every activity started meanwhile; generateSequence stops at the first null.
    val end = System.currentTimeMillis() + 2_000
    waitUntil("permission requests") { System.currentTimeMillis() > end }
    return generateSequence { shadowOf(activity).nextStartedActivity }.toList()
}

internal fun deviceAt(position: Pair<Double, Double>) {
    shadowOf(getApplication().getSystemService(LocationManager::class.java)).simulateLocation(Location(GPS_PROVIDER).apply {
        latitude = position.first; longitude = position.second; time = System.currentTimeMillis()
    })
    // Idling the main looper delivers the fix to the app's location listeners, and runs whatever
    // they post, before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Realm objects may be changed only inside a transaction, so change runs between begin and commit
 * on the default instance.
 */
internal fun realmWrite(change: () -> Unit) = Realm.getDefaultInstance().run { beginTransaction(); change(); commitTransaction() }

/** Once the server has the running session, moves its start [minutes] back, on the device and on the server. */
internal fun sessionStartedAgo(api: ApiServer, minutes: Int): Session {
    // A session's id stays 0 until the server has answered its start, so this waits for a nonzero
    // id. Elvis binds tighter than !=, giving (id ?: 0) != 0.
    waitUntil("session on the server") { Session.currentSession()?.id ?: 0 != 0 }
    val session = Session.currentSession()!!
    // Minutes are widened to Long before multiplying; 60 minutes gives 3,600,000 ms.
    val start = Date(System.currentTimeMillis() - minutes * 60_000L)
    // Points follow how long ago the session started, so moving the start back 60 minutes is what
    // earns the hour's 50 points in the first test.
    realmWrite { session.startDatetime = start; session.endDatetime = start }
    // Holds the server object's lock while replacing the record. The copy keeps the id, student,
    // location and current flag and changes only the two times. The device and server sessions
    // therefore agree.
    synchronized(api.server) {
        val i = api.server.sessions.indexOfFirst { it.id == session.id }
        api.server.sessions[i] = api.server.sessions[i].run { PlyoStubServer.Session(id, student_id, location_id, start, start, current) }
    }
    return session
}

/**
 * Null when nothing has been posted yet.
 */
internal fun shown(): Notification? = shadowOf(getApplication().getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
internal val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
/**
 * Reads EXTRA_BIG_TEXT rather than EXTRA_TEXT, so the texts compared below are the expanded
 * bodies.
 */
internal val Notification.text get() = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
/**
 * The class of the activity a tap would start, taken from the last intent saved in the
 * notification's PendingIntent.
 */
internal val Notification.opens get() = shadowOf(contentIntent).savedIntents.last().component!!.className

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * JUnit rule whose server the helpers and the assertions read through api.server.
     */
    @get:Rule val api = ApiServer()

    @Test
    fun arrivingAtSavedLocationsStartsSessionsThere() {
        val student = signInAnn(api)
        val home = openHome().get()
        deviceAt(AWAY)       // far from the gyms: the GPS polling stops, the geofences stay
        deviceAt(AT_REC)
        // An hour at the lowest tier's 50 an hour: the 100 stored points plus 50 make the 150
        // shown on Home.
        sessionStartedAgo(api, 60)
        assertEquals(REC, Session.currentSession()!!.location)
        assertTrue(api.server.sessions.single().current)
        assertEquals("Session Started" to "You checked into $REC!", shown()!!.run { title to text })
        // Reloaded after the session began, so the animation and the points label reflect it.
        home.loadData()
        assertTrue(home.pulsate!!.isStarted)
        assertEquals("150", home.findViewById<android.widget.TextView>(R.id.home_points_textview).text)

        deviceAt(AT_NORTH)   // straight on to the other gym
        // Arriving at NORTH ends REC's session and starts another, hence two server sessions and a
        // current id that must again become nonzero.
        waitUntil("second session") { api.server.sessions.size == 2 && Session.currentSession()?.id ?: 0 != 0 }
        assertEquals(NORTH, Session.currentSession()!!.location)
        assertEquals(150, student.points)
        // The finished hour keeps its 50 points; the new session has none yet.
        assertEquals(listOf(false to 50, true to 0), api.server.sessions.map { it.current to it.points })
    }

    @Test
    fun leavingTheFarRadiusEndsTheSessionWithTheServersCampaign() {
        val student = signInAnn(api)
        openHome()
        deviceAt(AWAY)
        deviceAt(AT_REC)
        // 40 minutes at 50 an hour is 33.3, kept as 33, so the total becomes 100 + 33 = 133.
        sessionStartedAgo(api, 40)
        deviceAt(northOfRec(300))    // out of the radius, still in the far radius
        assertTrue(Session.inSession())
        deviceAt(northOfRec(500))
        assertFalse(Session.inSession())
        assertEquals(133, student.points)
        assertEquals(133 to 33, api.server.student("ann@school.edu")!!.points to api.server.sessions.single().points)
        waitUntil("campaign") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))    // the image loader batches its results
            shown()?.title == "Great workout, Ann!"
        }
        assertEquals("You have 133 points. Refuel with a smoothie from Fuel Smoothies.", shown()!!.text)
        // The campaign image arrives as the large icon.
        assertNotNull(shown()!!.getLargeIcon())

        val tapped = shadowOf(shown()!!.contentIntent).savedIntents.last()
        // The tap opens the merchant screen, with merchant id 1 as a serializable extra.
        assertEquals(MerchantProfileActivity::class.java.name to 1, tapped.component!!.className to tapped.getSerializableExtra("merchant_id"))
        Robolectric.buildActivity(MerchantProfileActivity::class.java, tapped).setup()
        // Opening that screen with the tap's intent marks the server's only impression as opened.
        waitUntil("impression opened") { api.server.impressions.single().opened }

        // A campaign image smaller than 256 px is shown whole.
        CaldeFen.mCaldeFen.notification_manager.sendCheckoutCampaignNotification("Smaller image", "", Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888))
        assertEquals("Smaller image", shown()!!.title)
    }

    @Test
    fun gpsPollingStartsEndsAndStops() {
        signInAnn(api, background = false)   // no geofences without "all the time"
        val home = openHome().get()
        deviceAt(AT_REC)
        // Without geofences the session can come from GPS polling alone.
        waitUntil("session") { Session.inSession() }
        deviceAt(northOfRec(300))
        assertTrue(Session.inSession())
        deviceAt(northOfRec(500))
        assertFalse(Session.inSession())
        deviceAt(northOfRec(600))   // farther than 250 m from every gym: polling stops
        deviceAt(AT_REC)
        // Polling has stopped, so this fix inside REC starts nothing.
        assertFalse(Session.inSession())
        // The end reaches the server asynchronously; this waits until its only session is no
        // longer current.
        waitUntil("server told") { api.server.sessions.singleOrNull()?.current == false }
        startedOnceAskedForLocation(home)   // asked in this test, not the next
    }

    @Test
    fun geofencesComeBackAtBootFromTheServersLocations() {
        signInAnn(api)
        openHome()
        deviceAt(AWAY)
        val locationManager = shadowOf(getApplication().getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(GPS_PROVIDER, false)    // geofencing not available
        locationManager.setProviderEnabled(NETWORK_PROVIDER, false)
        // Names are sorted so that the comparison does not depend on storage order.
        val stored = { RealmLocation.location_model.getAllLocations(Realm.getDefaultInstance()).map { it.name }.sorted() }
        // With both providers off, the stored locations are removed.
        waitUntil("locations dropped") { stored().isEmpty() }

        locationManager.setProviderEnabled(GPS_PROVIDER, true)
        // GPS is back on before the boot broadcast, so fetching the locations can re-register
        // their fences.
        getApplication().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("locations fetched") { stored() == listOf(NORTH, REC) }
        deviceAt(AT_NORTH)
        // A session starting from this fix shows that NORTH's fence was registered again.
        assertEquals(NORTH, Session.currentSession()!!.location)
    }

    @Test
    fun notificationChannelsExistAndSessionNotificationsOpenHome() {
        signInAnn(api)
        val app = getApplication()
        // Three channels: one with a fixed id and two read from string resources.
        assertEquals(setOf("plyo_channel_id", app.getString(R.string.fcm_notification_channel_id), app.getString(R.string.cnc_notification_channel_id)),
            app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet())
        val total = openHome().get().findViewById<View>(R.id.total_points_constraintLayout)
        // The total-points panel starts a session on the first click and ends it on the second.
        total.performClick()
        assertEquals("Session Started" to HomeActivity::class.java.name, shown()!!.run { title to opens })
        // One minute at 50 an hour is under one point, so the end text below still reports 100.
        sessionStartedAgo(api, 1)
        total.performClick()
        waitUntil("end notification") { shown()?.title == "Session Ended" }    // no campaign for a short session
        assertEquals("You checked out of $REC! You have 100 points to spend on rewards.", shown()!!.text)
        assertEquals(HomeActivity::class.java.name, shown()!!.opens)
    }

    @Test
    fun sessionPointsFollowTheMultiplierTiers() {
        val student = signInAnn(api)
        // Each stored total is checked on both sides of a boundary: 1999 gives 50, 2000 to 2999
        // give 40, then 30, 20, and 10 from 7000.
        assertEquals(listOf(50.0, 40.0, 40.0, 30.0, 30.0, 20.0, 20.0, 10.0),
            listOf(1999, 2000, 2999, 3000, 4999, 5000, 6999, 7000).map { realmWrite { student.points = it }; student.pointsMultiplier })

        realmWrite { student.points = 1999 }
        Session.startSession(REC)
        sessionStartedAgo(api, 90)
        assertEquals(1999 + 75, student.totalPoints)    // the running session counts, at the stored points' tier
        Session.endAndRestartSession()                    // as when redeeming more than the stored points
        assertEquals(2074, student.points)
        waitUntil("end on server") { api.server.sessions.firstOrNull()?.current == false }
        assertEquals(75 to 2074, api.server.sessions[0].points to api.server.student("ann@school.edu")!!.points)

        // The restart left a new running session; it is back-dated 90 minutes too.
        val second = sessionStartedAgo(api, 90)
        realmWrite { second.friend_id = 7 }
        assertEquals(2074 + 120, student.totalPoints)    // 40 an hour now, doubled with a friend
        Session.endSession()
        // 2074 + 120 = 2194, and the finished session keeps its 120.
        assertEquals(2194 to 120, student.points to second.points)

        DailyExercise.createDailyExercise(10_000, getStartOfDay(Date()))     // a day's steps earn at the same tier
        // At 2194 points the tier is 40, so 10,000 steps give 25 × 40 = 1000 points.
        assertEquals(10_000 to 25 * 40, DailyExercise.today()!!.run { steps to steps_points })
    }

    @Test
    fun dailyLimitCountsTodayCapsTheEndAndBlocksNewSessions() {
        val today = getStartOfDay(Date())
        // Before sign-in, adds a 4-hour session yesterday and a 2-hour session from today's start.
        val student = signInAnn(api) {
            val yesterday = Date(today.time - 86_400_000L)
            api.server.sessions.add(PlyoStubServer.Session(90, it.id, 1, yesterday, Date(yesterday.time + 4 * 3_600_000L), false))
            api.server.sessions.add(PlyoStubServer.Session(91, it.id, 1, today, Date(today.time + 2 * 3_600_000L), false))
        }
        Session.startSession(REC)
        sessionStartedAgo(api, 59)
        assertFalse(SessionLimit.isAtSessionLimit())    // yesterday does not count
        // Today's 2 hours plus 61 minutes passes 3 hours, while 59 minutes did not.
        val session = sessionStartedAgo(api, 61)
        assertTrue(SessionLimit.isAtSessionLimit())
        Session.endSession()
        // Ending caps the session at the 60 minutes still allowed today.
        assertEquals(60 * 60_000L, session.endDatetime.time - session.startDatetime.time)   // ended at 3 hours today
        // One capped hour at 50 an hour: 100 + 50.
        assertEquals(150, student.points)
        assertEquals("Description: You’ve reached your 3-hour session limit for the day. You have 150 points to spend on rewards!", shown()!!.text)

        Session.startSession(REC)
        // At the limit, starting a session has no effect.
        assertFalse(Session.inSession())
        SessionLimit.addOrUpdateSessionLimit()
        // A last notification 1 ms before today's start counts as not today.
        realmWrite { Realm.getDefaultInstance().where(SessionLimit::class.java).findFirst()!!.last_notification = Date(today.time - 1) }
        assertFalse(SessionLimit.wasLastSessionLimitNotificationToday())
    }

    @Test
    fun nearFencesStartAndFarFencesEndOnlyTheirOwnSession() {
        signInAnn(api)
        openHome()
        deviceAt(AWAY)
        deviceAt(AT_REC)
        // Back-dated by zero minutes, only to wait for the server id.
        val first = sessionStartedAgo(api, 0)
        deviceAt(northOfRec(300))      // left the near fence only
        deviceAt(AT_REC)               // in again: the same session goes on
        // Re-entering the near fence keeps the session that was already running.
        assertEquals(first.id, Session.currentSession()!!.id)
        deviceAt(AT_NORTH)             // enters NORTH's near fence and leaves REC's far fence in one fix
        waitUntil("session at NORTH") { Session.currentSession()?.location == NORTH }

        // The fences are lost (as over a reboot) while Ann leaves; added again, both far fences report EXIT in one event
        CaldeFen.mCaldeFen.location_manager.removeGeofences()
        deviceAt(AWAY)
        // With no fences, nothing reports leaving, so the session is still running.
        assertTrue(Session.inSession())
        getApplication().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // After the fences are added again, the single event carrying both far exits ends the
        // NORTH session.
        assertFalse(Session.inSession())
    }
}
