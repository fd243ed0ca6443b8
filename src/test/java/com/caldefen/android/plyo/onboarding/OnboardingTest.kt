/*
 * Walks through each onboarding screen under Robolectric. For each one it checks what the screen
 * sends to the test server, what it saves on the Realm Student, and which screen it starts next.
 * Most tests seed a student at a given onboarding_stage with newStudent. They then open a screen
 * directly or through launch, which lets LauncherActivity choose the screen for that stage, and
 * open asserts the chosen class before building it. Static University lists and request flags
 * outlive a test in the same process, so clearProcessState resets them before each test. Failure
 * cases repoint the plyo.api.url system property at another local address.
 */
package com.caldefen.android.plyo.onboarding

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.profile.my_locations.AddLocationsActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.*
import com.caldefen.android.plyo.field
import com.caldefen.android.plyo.latestAlertMessage
import com.caldefen.android.plyo.nextStartedIntent
import com.caldefen.android.plyo.location.GeofenceTransitionsIntentService
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.University
import com.caldefen.android.plyo.networking.student_networking.Student_University_Networking
import com.caldefen.android.plyo.splash_screen.LauncherActivity
import com.caldefen.android.plyo.toStringDate
import com.caldefen.android.plyo.type
import com.caldefen.android.plyo.waitUntil
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import io.realm.Realm
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** Onboarding after Create Account: each screen against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * JUnit rule whose server the tests seed and read through api.server.
     */
    @get:Rule val api = ApiServer()

    private val app: Application = RuntimeEnvironment.getApplication()
    private val email = "kim@school.edu"
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION

    @Before
    fun clearProcessState() {
        // Without this reset, one test's fetched universities or an unfinished request flag would
        // change what the next test's screens show or send.
        University.universities = ArrayList()
        University.isSendingGetUniversitiesRequest = false
        Student_University_Networking.sending_update_university_request = false
    }

    @Test
    fun dateOfBirthIsSentStoredAndShownWhenAgeOpensAgain() {
        newStudent("beginning")
        val age = launch(AgeActivity::class.java).get()
        // DatePicker months are zero-based: (1995, 2, 7) is 7 March 1995, which the server stores
        // as 1995-03-07.
        age.findViewById<DatePicker>(R.id.date_picker).updateDate(1995, 2, 7)
        assertEquals("March 7, 1995", age.field(R.id.date_of_birth_editText_fragment).text.toString())
        age.click("Next")
        // Once Age has started Gender, the server and Realm are expected to hold the date already.
        open(GenderActivity::class.java, age.awaitNext())
        assertEquals("1995-03-07", api.server.student(email)!!.date_of_birth)
        assertEquals("1995-03-07", toStringDate(student().date_of_birth))
        assertEquals("beginning", student().onboarding_stage)

        // The stage is unchanged, so a relaunch opens Age again, filled with the stored date.
        val again = launch(AgeActivity::class.java).get()
        assertEquals("March 7, 1995", again.field(R.id.date_of_birth_editText_fragment).text.toString())
        val picker = again.findViewById<DatePicker>(R.id.date_picker)
        // Reading the picker back gives month 2 for March again.
        assertEquals(listOf(1995, 2, 7), listOf(picker.year, picker.month, picker.dayOfMonth))
    }

    @Test
    fun specifiedGenderIsSentStoredAndOpensOnboardingWithABackArrow() {
        newStudent("beginning")
        val gender = Robolectric.buildActivity(GenderActivity::class.java).setup().get()
        val field = gender.field(R.id.specify_gender_editText_fragment)
        // The free-text field stays hidden until Specify Another is pressed.
        assertFalse(field.isShown)
        gender.findViewById<View>(R.id.specify_another_button).performClick()
        assertTrue(field.isShown)
        // Typing alone sends the gender; no further button is pressed before the next screen
        // appears.
        field.type("Nonbinary")
        val next = gender.awaitNext()
        assertEquals("Nonbinary", api.server.student(email)!!.gender)
        assertEquals("Nonbinary", student().gender)
        // A saved gender moves the stage on to permissions.
        assertEquals("permissions", student().onboarding_stage)

        val onboarding = open(OnboardingActivity::class.java, next).get()
        val back = onboarding.findViewById<View>(R.id.back_page_imageview)
        // Opened from Gender, onboarding shows a back arrow, and pressing it finishes the screen.
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        assertTrue(onboarding.isFinishing)
    }

    @Test
    fun allowLocationAsksForFineThenBackgroundAndMovesToNotifications() {
        newStudent("permissions")
        // Asked and refused before: the code asks again
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(fine, true)
        val onboardingController = launch(OnboardingActivity::class.java)
        val onboarding = onboardingController.get()
        // Launched through the launcher instead, there is no back arrow.
        assertEquals(View.GONE, onboarding.findViewById<View>(R.id.back_page_imageview).visibility)
        onboarding.click("Privacy Policy")
        // Each screen's privacy link starts a view intent; only its data string is compared.
        assertEquals("https://www.company.example/privacy-policy#location", onboarding.nextStartedIntent()!!.dataString)

        onboarding.click("Allow Location")
        // Only fine location is asked here; background location is left to the next screen.
        val asked = shadowOf(onboarding).lastRequestedPermission
        assertEquals(listOf(fine), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(fine)
        // The shadow only records the request, so the grant is made on the application and the
        // result callback is called by hand.
        onboarding.onRequestPermissionsResult(asked.requestCode, arrayOf(fine), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Paused so that resuming it later is like coming back from the settings screen.
        onboardingController.pause()

        val settingsController = open(LocationSettingsActivity::class.java, onboarding.nextStartedIntent())
        val settings = settingsController.get()
        settings.click("Privacy Policy")
        assertEquals("https://studio.example/privacy-policy#location", settings.nextStartedIntent()!!.dataString)
        settings.click("Allow Now")
        // Background location is requested alone.
        assertEquals(listOf(background), shadowOf(settings).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(background)
        // On resume with background location granted, the settings screen finishes itself.
        settingsController.pause().resume()
        assertTrue(settings.isFinishing)

        onboardingController.resume()
        // Back on onboarding, the pager has moved to the notifications page, index 1.
        assertEquals(1, onboarding.findViewById<ViewPager>(R.id.onboarding_viewpager).currentItem)
    }

    @Test
    fun locationSettingsWithoutFineOpensAppSettingsAndLaterCloses() {
        // Nothing is granted in this test, so fine location is missing.
        val settings = Robolectric.buildActivity(LocationSettingsActivity::class.java).setup().get()
        // Creating the screen sets the process-wide showed_location_settings flag.
        assertTrue(CaldeFen.mCaldeFen.showed_location_settings)
        settings.click("Allow Now")
        val system = settings.nextStartedIntent()!!
        // Without fine location the button opens this app's page in system settings, named by a
        // package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.action)
        assertEquals("package:" + app.packageName, system.dataString)
        // The screen stays open while the user is away in settings; only Later closes it.
        assertFalse(settings.isFinishing)
        settings.click("Later")
        assertTrue(settings.isFinishing)
    }

    @Test
    fun allowNotificationsStoresAndSendsTheTokenThenOpensWhereYouExercise() {
        newStudent("permissions")
        val onboarding = launch(OnboardingActivity::class.java).get()
        // Not refused before, on this SDK: straight to page 1 without asking
        onboarding.click("Allow Location")
        assertNull(shadowOf(onboarding).lastRequestedPermission)
        assertEquals(1, onboarding.findViewById<ViewPager>(R.id.onboarding_viewpager).currentItem)

        onboarding.click("Allow Notifications")
        // The notifications page starts the location-choice screen as a new task that clears the
        // old one.
        val next = onboarding.nextStartedIntent()!!
        assertEquals(SelectExerciseLocationActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
        assertEquals("select location", student().onboarding_stage)
        // The token from FirebaseMessaging is awaited on the server, then compared with the copy
        // saved in Realm.
        val token = FirebaseMessaging.getInstance().token.result
        waitUntil("token on the server") { api.server.student(email)!!.fcm_token == token }
        assertEquals(token, student().fcm_token)
    }

    @Test
    fun whereYouExerciseOpensUniversitiesGymsOrCompletion() {
        newStudent("select location")
        val select = launch(SelectExerciseLocationActivity::class.java).get()
        select.findViewById<View>(R.id.university_rec_center_button).performClick()
        // The university button starts the university picker.
        assertEquals(SelectUniversityActivity::class.java.name, select.nextStartedIntent()!!.component!!.className)

        select.findViewById<View>(R.id.gym_studio_button).performClick()
        open(AddLocationsActivity::class.java, select.nextStartedIntent())
        // Onboarding mode: the stage is not "completed" yet
        assertEquals("select location", student().onboarding_stage)

        // The no-gym choice is found through its string resource; it skips ahead to completion and
        // advances the stage.
        select.click(select.getString(R.string.no_gym))
        open(OnboardingCompletionActivity::class.java, select.nextStartedIntent())
        assertEquals("select activity level", student().onboarding_stage)
    }

    @Test
    fun pickingAUniversityFiltersByNameAndStoresItsLocationsOnce() {
        newStudent("select location")
        val realm = Realm.getDefaultInstance()
        // Seeds university 1 and one of its gyms, so the test can see them kept on failure and
        // replaced on success.
        University.university_model.addUniversity(realm, University(1, "Central State University"))
        RealmLocation.location_model.addLocation(realm, RealmLocation(1, "Recreation & Wellness Center"))

        val select = Robolectric.buildActivity(SelectUniversityActivity::class.java).setup().get()
        val pulser = select.findViewById<View>(R.id.loading_pulser_view)
        val list = select.findViewById<RecyclerView>(R.id.universities_recyclerview)
        // Two universities come from the server; the loading pulser is hidden once they have
        // arrived.
        waitUntil("universities") { list.adapter!!.itemCount == 2 }
        assertEquals(View.INVISIBLE, pulser.visibility)

        // An upper-case query still finds its one entry, so matching ignores case.
        select.findViewById<EditText>(R.id.search_editText).setText("ALLEGHENY")
        assertEquals(1, list.adapter!!.itemCount)
        val card = list.row(0)
        assertEquals("Allegheny Institute of Technology", card.findViewById<TextView>(R.id.name_textview).text.toString())
        // An answer without the university fails to parse and leaves the stored university and gyms as they were
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers with status 200 and a body whose university is null.
        broken.createContext("/") { e -> e.sendResponseHeaders(200, 0); e.responseBody.use { it.write("""{"university": null, "locations": []}""".toByteArray()) } }
        broken.start()
        // The app reads its server base URL from this property, so this tap goes to the broken
        // server.
        System.setProperty("plyo.api.url", "http://127.0.0.1:${broken.address.port}/")
        card.performClick()
        waitUntil("university alert") { latestAlertMessage() == "Failed to update university." }
        broken.stop(0)
        // Restored before the assertions, so the later taps reach the test server again.
        System.setProperty("plyo.api.url", api.server.url)
        assertEquals(listOf(1), realm.where(University::class.java).findAll().map { it.id })
        assertEquals(listOf("Recreation & Wellness Center"), RealmLocation.location_model.getAllLocations(realm).map { it.name })
        // Two taps in a row: the second lands while the first update is still running.
        card.performClick()
        card.performClick()
        open(OnboardingCompletionActivity::class.java, select.awaitNext())
        // A second tap while the update is in flight sends nothing
        val end = System.currentTimeMillis() + 300
        waitUntil { System.currentTimeMillis() > end }
        assertNull(select.nextStartedIntent())
        // Once answered, a tap (back on this screen) is sent again
        card.performClick()
        select.awaitNext()

        // University 2 replaces 1, and its gym replaces the seeded one. The student's
        // university_id follows.
        assertEquals(2, api.server.student(email)!!.university_id)
        assertEquals(listOf(2), realm.where(University::class.java).findAll().map { it.id })
        assertEquals(listOf("Tech Fitness Center"), RealmLocation.location_model.getAllLocations(realm).map { it.name })
        assertEquals("select activity level", student().onboarding_stage)
    }

    @Test
    fun requestingAnUnlistedUniversitySendsItAndThanksOnCompletion() {
        newStudent("select location")
        val select = Robolectric.buildActivity(SelectUniversityActivity::class.java).setup().get()
        val list = select.findViewById<RecyclerView>(R.id.universities_recyclerview)
        // Waits for the static list to be filled from the server.
        waitUntil("universities") { University.universities.isNotEmpty() }
        select.findViewById<EditText>(R.id.search_editText).setText("Nowhere College")
        // A search with no match leaves a row whose tap opens the request form.
        list.row(0).performClick()
        val request = open(RequestUniversityActivity::class.java, select.nextStartedIntent()).get()

        val field = request.field(R.id.university_editText_fragment)
        // An empty name brings up a required-field alert and starts nothing.
        field.type("")
        assertEquals("A university is required.", latestAlertMessage())
        field.type("Nowhere College")
        // A named university opens completion, which shows the thank-you dialog checked below.
        val completion = open(OnboardingCompletionActivity::class.java, request.nextStartedIntent()).get()
        assertEquals("Thank you!", shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).title.toString())
        assertEquals("You can continue to use Plyo while our team reviews your requested university.", latestAlertMessage())
        assertEquals("select activity level", student().onboarding_stage)
        waitUntil("request on the server") { api.server.requests.isNotEmpty() }
        assertEquals("university", api.server.requests[0].kind)
        // The request carries the student's stored name and email together with the typed
        // university.
        assertEquals(mapOf("name" to "Kim Park", "email" to email, "university" to "Nowhere College"), api.server.requests[0].fields)
        // Completion stays open under the dialog.
        assertFalse(completion.isFinishing)
    }

    @Test
    fun unlockPointsCompletesOnboardingOpensHomeWithBannerAndRegistersGeofences() {
        newStudent("select activity level")
        RealmLocation.location_model.addLocation(Realm.getDefaultInstance(),
            RealmLocation(1, "Recreation & Wellness Center", latitude = 40.0005, longitude = -83.0170, radius = 120f, far_radius = 400f))
        // Both location permissions are granted, since geofences are registered only with
        // background location.
        shadowOf(app).grantPermissions(fine, background)
        // A fix 5 m accurate at the location's exact centre.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = 40.0005; longitude = -83.0170; accuracy = 5f; time = System.currentTimeMillis()
        })
        val completion = launch(OnboardingCompletionActivity::class.java).get()
        completion.click(completion.getString(R.string.unlock_points))
        assertEquals("completed", student().onboarding_stage)

        val next = completion.nextStartedIntent()!!
        // Home replaces the onboarding task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
        val home = open(HomeActivity::class.java, next).get()
        // After onboarding, Home shows the welcome referral banner.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.welcome_referral_constraintLayout).visibility)

        // The device is inside the stored location, so its registered geofence reports entry at once
        val entered = shadowOf(app).broadcastIntents
            .filter { it.component?.className == GeofenceTransitionsIntentService::class.java.name }
            .map { GeofencingEvent.fromIntent(it) }
            .filter { it.geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER }
        // Entry events are rebuilt from the broadcasts sent to GeofenceTransitionsIntentService.
        // Their triggering fence ids are the location names.
        assertEquals(listOf("Recreation & Wellness Center"), entered.flatMap { e -> e.triggeringGeofences.map { it.requestId } })
    }

    @Test
    fun failedUpdatesShowTheirAlertAndLeaveTheStage() {
        // Stored on the device but unknown to the server: its updates are refused (no body)
        Student.student_model.addStudent(Realm.getDefaultInstance(),
            Student(id = 77, email = email, name = "Kim Park", plyo_uid = "unknown", onboarding_stage = "beginning"))
        // Built directly rather than through the launcher, with this unknown student.
        val age = Robolectric.buildActivity(AgeActivity::class.java).setup().get()
        age.click("Next")
        // No date chosen: nothing is sent
        assertFalse(age.sending_update_date_of_birth_request)
        // January 2, 1990, in zero-based months.
        age.findViewById<DatePicker>(R.id.date_picker).updateDate(1990, 0, 2)
        age.click("Next")
        waitUntil("age alert") { latestAlertMessage() == "Failed to update age." }
        // After a failure, no next screen is started.
        assertNull(age.nextStartedIntent())

        val gender = Robolectric.buildActivity(GenderActivity::class.java).setup().get()
        gender.findViewById<View>(R.id.female_button).performClick()
        waitUntil("gender alert") { latestAlertMessage() == "Failed to update gender." }
        assertNull(gender.nextStartedIntent())
        assertEquals("beginning", student().onboarding_stage)

        // Picking a university refused by the server, then with the server unreachable: a retry after the alert is sent again
        val select = Robolectric.buildActivity(SelectUniversityActivity::class.java).setup().get()
        val list = select.findViewById<RecyclerView>(R.id.universities_recyclerview)
        waitUntil("universities") { list.adapter!!.itemCount == 2 }
        list.row(0).performClick()
        waitUntil("university alert") { latestAlertMessage() == "Failed to update university." }
        // Kept so that the second alert, which has the same message, can be told apart by
        // identity.
        val first = ShadowAlertDialog.getLatestAlertDialog()
        System.setProperty("plyo.api.url", "http://127.0.0.1:1/")
        list.row(0).performClick()
        // A new alert instance shows the retry was sent and not blocked by the first attempt.
        waitUntil("second university alert") { ShadowAlertDialog.getLatestAlertDialog() !== first }
        assertNull(select.nextStartedIntent())
        assertEquals("beginning", student().onboarding_stage)
    }

    @Test
    fun selectActivityLevelIsDeclaredAndShowsItsLayout() {
        // getActivityInfo throws NameNotFoundException when the activity is not in the manifest,
        // so this line alone checks the declaration.
        app.packageManager.getActivityInfo(ComponentName(app, SelectActivityLevelActivity::class.java), 0)
        val screen = Robolectric.buildActivity(SelectActivityLevelActivity::class.java).setup().get()
        // The first child of the content frame is the screen's own layout root.
        val layout = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(layout is FrameLayout && layout.isShown)
    }

    /*  Helpers  */

    // An account as Create Account leaves it, on the server and on the device, at the given stage
    private fun newStudent(stage: String) {
        // The server assigns the id and plyo_uid, and the Realm copy reuses them so the app's
        // requests match the server record.
        val s = api.server.addStudent(email, "secret1", "Kim", "Park")
        Student.student_model.addStudent(Realm.getDefaultInstance(), Student(id = s.id, email = email, name = "Kim Park",
            first_name = "Kim", last_name = "Park", plyo_uid = s.plyo_uid, onboarding_stage = stage))
    }

    /**
     * Throws, failing the test, when no student is stored.
     */
    private fun student() = Student.getStudentFromRealm()!!

    /**
     * LauncherActivity chooses the screen from the stored stage; open then asserts it chose
     * screen.
     */
    private fun <T : Activity> launch(screen: Class<T>): ActivityController<T> =
        open(screen, Robolectric.buildActivity(LauncherActivity::class.java).setup().get().nextStartedIntent())

    private fun <T : Activity> open(screen: Class<T>, intent: Intent?): ActivityController<T> {
        // A null intent, or one for another activity, fails here before anything is built.
        assertEquals(screen.name, intent?.component?.className)
        return Robolectric.buildActivity(screen, intent).setup()
    }

    private fun Activity.awaitNext(): Intent {
        var next: Intent? = null
        // Polls until the activity has started another, keeping that intent to return.
        waitUntil("next screen") { next = nextStartedIntent(); next != null }
        return next!!
    }

    private fun Activity.click(text: String) {
        val found = ArrayList<View>()
        // findViewsWithText matches case-insensitive substrings, so the results are narrowed to an
        // exact, visible match; first throws if there is none.
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.first { (it as TextView).text.toString() == text && it.isShown }.performClick()
    }

    private fun RecyclerView.row(position: Int): View {
        // RecyclerView creates view holders only during layout, so it is measured and laid out at
        // 1080 × 1920 first. A position with no holder after layout fails the !!.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }
}
