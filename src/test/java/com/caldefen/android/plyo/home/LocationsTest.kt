/*
 * Tests My Locations, the Add Locations search-and-toggle screen and the gym request form. Each
 * screen is reached the way a user would reach it: sign in through SignInActivity at a simulated
 * GPS position, then follow the menu or the intent the previous screen started. Activities are
 * driven through ActivityController; next and back follow the system's pause and resume order, and
 * the main looper is idled after each action so queued UI work lands before assertions. The
 * @Before method clears the RealmLocation and Location_Networking statics that carry state between
 * tests. Assertions compare the server's location_ids with the ids stored in Realm.
 */
package com.caldefen.android.plyo.home

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.profile.my_locations.AddLocationsActivity
import com.caldefen.android.plyo.controllers.profile.my_locations.LocationRequestActivity
import com.caldefen.android.plyo.controllers.profile.my_locations.MyLocationsActivity
import com.caldefen.android.plyo.controllers.sign_in.SignInActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.OnboardingCompletionActivity
import com.caldefen.android.plyo.field
import com.caldefen.android.plyo.latestAlertMessage
import com.caldefen.android.plyo.nextStartedIntent
import com.caldefen.android.plyo.menu.MenuActivity
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.networking.Location_Networking
import com.caldefen.android.plyo.splash_screen.LauncherActivity
import com.caldefen.android.plyo.type
import com.caldefen.android.plyo.waitUntil
import io.realm.Realm
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

/** My Locations, Add Locations and Request a Location against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LocationsTest {
    /**
     * Serves the student, the gyms and the location and gym-request endpoints; rejectWith and
     * restore switch it to failing and back.
     */
    @get:Rule val api = ApiServer()

    /**
     * Used for both the sign-in and every server lookup, so both sides refer to one student.
     */
    private val email = "ann@school.edu"

    @Before
    fun freshProcessState() {
        // A new process starts with these in-memory caches empty; Robolectric keeps them between tests.
        RealmLocation.resetDownloadedLocations()
        RealmLocation.is_editing_my_locations = false
        Location_Networking.sending_remove_location_request = false
        Location_Networking.sending_toggle_location_request = false
    }

    @Test
    fun myLocationsListsNearestFirstAndRemovesInEditMode() {
        signIn(university_id = 1, at = doubleArrayOf(39.9987, -83.017))  // 200 m from the Rec Center, 1.1 km from North
        // Starting a session at the Rec Center puts the session mark on its row, and removing that
        // location later must end the session.
        Session.startSession("Recreation & Wellness Center")
        val screen = openFromMenu("Locations").get() as MyLocationsActivity
        val list = screen.findViewById<RecyclerView>(R.id.locations_recyclerview)
        // 200 m is about 0.12 mi and 1.1 km about 0.68 mi, shown rounded as 0.1 and 0.7 with the
        // nearer gym first.
        assertEquals(listOf(
            "Recreation & Wellness Center|Central State University|Columbus, OH \u2022 0.1 mi|session",
            "North Recreation Center|Central State University|Columbus, OH \u2022 0.7 mi|-"), myRows(list))
        // Picasso hands loaded images over in batches after a delay, so the clock runs on meanwhile.
        waitUntil("images") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); rows(list).dropLast(1).all { it.findViewById<ImageView>(R.id.location_imageview).drawable != null } }

        screen.findViewById<Button>(R.id.edit_button).performClick()
        idle()
        assertEquals(View.VISIBLE, screen.findViewById<Button>(R.id.done_button).visibility)
        // The last child has no location name, so it is left out of the image and remove-button
        // checks.
        assertTrue(rows(list).dropLast(1).all { it.findViewById<View>(R.id.remove_button).visibility == View.VISIBLE })
        rows(list)[0].findViewById<View>(R.id.remove_button).performClick()
        assertEquals("Remove location?", dialogTitle())
        // This removal dialog confirms on its negative button.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The server keeps only id 2, and the list has two children: one location row and the
        // nameless last row.
        waitUntil("removal") { api.server.student(email)!!.location_ids == setOf(2) && rows(list).size == 2 }
        assertEquals(listOf(2), storedIds())
        // Removing the running session's location ends the session.
        assertEquals(false, Session.inSession())
        assertEquals(listOf("North Recreation Center"), rows(list).mapNotNull { it.text(R.id.location_name_textview) })

        screen.findViewById<Button>(R.id.done_button).performClick()
        idle()
        assertEquals(View.VISIBLE, screen.findViewById<Button>(R.id.edit_button).visibility)
        // After Done, the edit button returns and remove buttons are gone.
        assertEquals(View.GONE, rows(list)[0].findViewById<View>(R.id.remove_button).visibility)
    }

    @Test
    fun addLocationsFromMyLocationsAddsSearchesAndRemoves() {
        signIn(university_id = 0, at = doubleArrayOf(39.965, -83.001))  // 330 m from Downtown Iron Gym
        val my = openFromMenu("Locations")
        // With no stored locations, the empty-state fragment shows and the list is hidden.
        assertEquals(View.VISIBLE, my.get().supportFragmentManager.findFragmentById(R.id.no_locations_fragment)!!.requireView().visibility)
        assertEquals(View.GONE, my.get().findViewById<View>(R.id.locations_recyclerview).visibility)
        // The tap is by the label's string resource, so it finds the text wherever the fragment
        // draws it.
        my.get().tap(my.get().getString(R.string.no_locations_add))

        var add = next(my)
        var list = add.get().findViewById<RecyclerView>(R.id.add_locations_recyclerview)
        waitUntil("nearby gyms") { names(list).size == 4 }
        assertEquals(listOf("Downtown Iron Gym", "Riverside Climbing Gym", "Recreation & Wellness Center", "North Recreation Center"), names(list))
        assertEquals("Nearby", add.get().findViewById<TextView>(R.id.nearby_textview).text.toString())
        // Downtown Iron Gym is 330 m away, about 0.205 mi, shown as 0.2 mi at the top of the
        // nearby list.
        assertEquals("Columbus, OH \u2022 0.2 mi", rows(list)[0].text(R.id.location_tag_textview))
        val search = add.get().findViewById<EditText>(R.id.search_editText)
        // "CLIMB" matches "Riverside Climbing Gym", so the search ignores case; clearing the text
        // brings back all four gyms.
        search.setText("CLIMB")
        idle()
        assertEquals(listOf("Riverside Climbing Gym"), names(list))
        search.setText("")
        idle()
        assertEquals(4, names(list).size)

        toggle(list, "Riverside Climbing Gym")
        assertEquals("Add location?", dialogTitle())
        // The add dialog confirms on its positive button.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A successful add finishes the add screen; id 5 on the server is the gym just added.
        waitUntil("add") { api.server.student(email)!!.location_ids == setOf(5) && add.get().isFinishing }
        assertEquals(listOf(5), storedIds())
        // Back resumes My Locations, which now lists only the added gym.
        back(add, my)
        assertEquals(listOf("Riverside Climbing Gym"), names(my.get().findViewById(R.id.locations_recyclerview)))

        my.get().tap(my.get().getString(R.string.add_a_location))
        add = next(my)
        list = add.get().findViewById(R.id.add_locations_recyclerview)
        // A gym already added shows the check icon; after removal it returns to the plus icon.
        assertEquals(R.drawable.location_check, toggleIcon(list, "Riverside Climbing Gym"))
        toggle(list, "Riverside Climbing Gym")
        assertEquals("Remove location?", dialogTitle())
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil("remove") { api.server.student(email)!!.location_ids.isEmpty() && storedIds().isEmpty() }
        waitUntil("plus icon") { toggleIcon(list, "Riverside Climbing Gym") == R.drawable.location_plus }
    }

    @Test
    fun addingOrRemovingThatTheServerTurnsDownSaysSoAndKeepsTheLocations() {
        signIn(university_id = 1, at = doubleArrayOf(39.965, -83.001))
        Session.startSession("Recreation & Wellness Center")
        val my = openFromMenu("Locations")
        my.get().findViewById<Button>(R.id.edit_button).performClick()
        idle()
        row(my.get().findViewById(R.id.locations_recyclerview), "Recreation & Wellness Center").findViewById<View>(R.id.remove_button).performClick()
        // The failure is switched on after the dialog is shown, so only the removal request is
        // refused.
        api.rejectWith(500)
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil("refused removal") { latestAlertMessage() == "Failed to remove Recreation & Wellness Center!" }
        // After the refusal both ids stay stored and the session keeps running.
        assertEquals(listOf(1, 2), storedIds())
        assertTrue(Session.inSession())

        // The server is restored so the nearby gyms load, then failing again before the toggles.
        api.restore()
        my.get().tap(my.get().getString(R.string.add_a_location))
        val add = next(my)
        val list = add.get().findViewById<RecyclerView>(R.id.add_locations_recyclerview)
        waitUntil("nearby gyms") { names(list).size == 4 }
        api.rejectWith(500)
        toggle(list, "Downtown Iron Gym")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("refused add") { latestAlertMessage() == "Failed to add Downtown Iron Gym!" }
        // North Recreation Center is already stored, so its toggle asks to remove it.
        toggle(list, "North Recreation Center")
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil("refused removal") { latestAlertMessage() == "Failed to remove North Recreation Center!" }
        // Refused requests leave the add screen open.
        assertEquals(false, add.get().isFinishing)
        assertEquals(listOf(1, 2), storedIds())
        assertTrue(Session.inSession())
    }

    @Test
    fun requestALocationChecksFieldsThenThanksOnAddLocations() {
        signIn(university_id = 0, at = doubleArrayOf(39.965, -83.001))
        val add = Robolectric.buildActivity(AddLocationsActivity::class.java).setup()
        val list = add.get().findViewById<RecyclerView>(R.id.add_locations_recyclerview)
        waitUntil("nearby gyms") { names(list).size == 4 }
        // The last row has no gym name; tapping it opens the request form.
        rows(list).last().performClick()
        val requesting = next(add)
        val request = requesting.get() as LocationRequestActivity

        val fields = listOf(R.id.gym_editText_fragment, R.id.city_editText_fragment, R.id.state_editText_fragment).map { request.field(it) }
        val (gym, city, state) = fields
        // Done on the state field with a required field empty: the alert, and the cursor moves to that field.
        fun done(): Pair<String?, EditText> {
            // Focus starts on the state field, so a field that ends up focused shows the code
            // moved it; retyping the field's own text fires Done without changing it.
            state.requestFocus()
            state.type(state.text.toString())
            return latestAlertMessage() to fields.single { it.isFocused }
        }
        // Required fields are checked in order: gym, then city, then state.
        assertEquals("Gym is required." to gym, done())
        gym.setText("Summit Strength")
        assertEquals("City is required." to city, done())
        city.setText("Columbus")
        assertEquals("State is required." to state, done())
        request.field(R.id.address_editText_fragment).setText("10 High St")
        state.type("OH")
        waitUntil("gym request") { api.server.requests.isNotEmpty() }
        // The request carries the student id as a string together with all four entered fields,
        // address included.
        assertEquals(mapOf("student_id" to api.server.student(email)!!.id.toString(), "gym" to "Summit Strength",
            "city" to "Columbus", "state" to "OH", "address" to "10 High St"), api.server.requests.single().fields)
        assertTrue(request.isFinishing)
        back(requesting, add)
        // The thank-you dialog appears on the add screen once it resumes.
        assertEquals("Thank you!" to "Your gym request has been received. Stay tuned!", dialogTitle() to latestAlertMessage())
    }

    @Test
    fun duringOnboardingAddingOrRequestingALocationOpensCompletion() {
        signIn(university_id = 0, at = doubleArrayOf(39.965, -83.001))
        // With this stage stored, the launcher starts the location-selection step of onboarding.
        Student.getStudentFromRealm()!!.updateStudentOnboardingStage("select location")
        val select = next(Robolectric.buildActivity(LauncherActivity::class.java).setup())
        select.get().findViewById<Button>(R.id.gym_studio_button).performClick()
        var add = next(select)
        var list = add.get().findViewById<RecyclerView>(R.id.add_locations_recyclerview)
        waitUntil("nearby gyms") { names(list).size == 4 }
        toggle(list, "Downtown Iron Gym")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("add") { add.get().isFinishing }
        // During onboarding an add opens the completion screen, moves the stage to "select
        // activity level" and stores id 4.
        assertEquals(OnboardingCompletionActivity::class.java.name, add.get().nextStartedIntent()!!.component!!.className)
        assertEquals("select activity level", Student.getStudentFromRealm()!!.onboarding_stage)
        assertEquals(listOf(4), storedIds())

        // The stage is set back so the same path can be repeated with a gym request.
        Student.getStudentFromRealm()!!.updateStudentOnboardingStage("select location")
        back(add, select)
        select.get().findViewById<Button>(R.id.gym_studio_button).performClick()
        add = next(select)
        list = add.get().findViewById(R.id.add_locations_recyclerview)
        rows(list).last().performClick()
        val request = next(add)
        request.get().field(R.id.gym_editText_fragment).setText("Summit Strength")
        request.get().field(R.id.city_editText_fragment).setText("Columbus")
        request.get().field(R.id.state_editText_fragment).type("OH")
        next(request)
        // After a request during onboarding, this alert is shown and the stage advances just as it
        // does for an add.
        assertEquals("You can continue to use Plyo while our team reviews your requested location.", latestAlertMessage())
        assertEquals("select activity level", Student.getStudentFromRealm()!!.onboarding_stage)
        waitUntil("gym request") { api.server.requests.size == 1 }
    }

    @Test
    fun locationsWithoutAPositionShowNoDistanceAndSortNearestFirstOnTheFirstFix() {
        signIn(university_id = 1, at = null)
        val my = openFromMenu("Locations")
        my.get().tap(my.get().getString(R.string.add_a_location))
        // No position yet: the add screen pulses until nearby gyms come, and going back stops it.
        val add = Robolectric.buildActivity(AddLocationsActivity::class.java, my.get().nextStartedIntent()).create().start().resume()
        // With no position, the add screen pulses while it waits for nearby gyms.
        assertTrue(add.get().pulsate!!.isStarted)
        add.get().findViewById<View>(R.id.search_bar_back_imageview).performClick()
        add.pause().stop().destroy()
        // Going back and destroying the screen stops the pulse.
        assertEquals(false, add.get().pulsate!!.isStarted)
        val screen = my.resume().get()
        val list = screen.findViewById<RecyclerView>(R.id.locations_recyclerview)
        // Without a position the distance shows as "- mi" and no row is marked.
        assertEquals(listOf(
            "Recreation & Wellness Center|Central State University|Columbus, OH \u2022 - mi|-",
            "North Recreation Center|Central State University|Columbus, OH \u2022 - mi|-"), myRows(list))
        moveTo(40.0095, -83.021)  // 170 m from North, 1.1 km from the Rec Center
        waitUntil("sorted") { names(list).first() == "North Recreation Center" }
        // 170 m is about 0.11 mi and 1.1 km about 0.68 mi, so North moves to the top at 0.1 mi.
        assertEquals(listOf(
            "North Recreation Center|Central State University|Columbus, OH \u2022 0.1 mi|-",
            "Recreation & Wellness Center|Central State University|Columbus, OH \u2022 0.7 mi|-"), myRows(list))
    }

    @Test
    fun tenLocationLimit() {
        signIn(university_id = 1, at = doubleArrayOf(39.965, -83.001))  // its 2 locations, and 7 more stored here
        val realm = Realm.getDefaultInstance()
        // 101..107 writes seven locations to Realm only, making nine with the student's two.
        for (id in 101..107) {
            RealmLocation.location_model.addLocation(realm, RealmLocation(id = id, name = "Gym $id", latitude = 41.0, longitude = -81.0))
        }
        RealmLocation.needs_to_update_locations_from_realm = true
        var add = Robolectric.buildActivity(AddLocationsActivity::class.java).setup()
        waitUntil("nearby gyms") { names(add.get().findViewById(R.id.add_locations_recyclerview)).size == 4 }
        toggle(add.get().findViewById(R.id.add_locations_recyclerview), "Downtown Iron Gym")
        assertEquals("Add location?", dialogTitle())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The add brings the stored count to ten.
        waitUntil("tenth location") { storedIds().size == 10 }

        // A new add screen must refuse an eleventh gym with the limit dialog before any request is
        // sent.
        add = Robolectric.buildActivity(AddLocationsActivity::class.java).setup()
        toggle(add.get().findViewById(R.id.add_locations_recyclerview), "Riverside Climbing Gym")
        assertEquals("Location Limit Reached", dialogTitle())
        assertEquals("Unable to add Riverside Climbing Gym because you’ve reached your limit of 10 locations. " +
                "Please remove a location and try again.", latestAlertMessage())
        // The seven Realm-only locations never reach the server, so it holds just 1, 2 and 4 while
        // Realm keeps ten.
        assertEquals(setOf(1, 2, 4), api.server.student(email)!!.location_ids)
        assertEquals(10, storedIds().size)
    }

    /*------------------------------- helpers -------------------------------*/

    private val app get() = RuntimeEnvironment.getApplication() as CaldeFen

    /**
     * Runs everything queued on the main looper without moving the clock forward, unlike the
     * idleFor loop used for images.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Grants location, puts the device at [at] (or nowhere) and signs the student in through SignInActivity. */
    private fun signIn(university_id: Int, at: DoubleArray?) {
        // All three location permissions are granted, including background, so no permission
        // dialog appears.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The position is set before sign-in, so a fix is already there when the screens open;
        // null leaves the device without one.
        if (at != null) moveTo(at[0], at[1])
        api.server.addStudent(email, "secret1", "Ann", "Lee", university_id)
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        signIn.field(R.id.email_editText_fragment).setText(email)
        signIn.field(R.id.password_editText_fragment).type("secret1")
        // Waits until sign-in has started its next screen, which is never opened; the idle then
        // lets the follow-up work finish.
        waitUntil("sign-in") { shadowOf(signIn).peekNextStartedActivity() != null }
        idle()
    }

    private fun moveTo(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        // A 5 m accuracy and timestamps set to now give the fix a current time.
        location.accuracy = 5f
        location.time = System.currentTimeMillis()
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        // simulateLocation passes the fix to the shadow LocationManager's listeners; the idle lets
        // their callbacks run.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        idle()
    }

    /** Opens the menu and taps the row with that label; returns the screen it opens. */
    private fun openFromMenu(label: String): ActivityController<out FragmentActivity> {
        // setup takes the menu through create, start and resume before the tap.
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup()
        menu.get().tap(label)
        return next(menu)
    }

    /** Starts the screen the given one started, pausing the given one as the system does. */
    @Suppress("UNCHECKED_CAST")
    private fun next(from: ActivityController<out FragmentActivity>): ActivityController<out FragmentActivity> {
        // Reads the intent the screen started; it fails if nothing was started.
        val intent = from.get().nextStartedIntent()!!
        // The old screen pauses before the new one is built, in the order the system uses.
        from.pause()
        // The target class comes from the intent's component name.
        val screen = Class.forName(intent.component!!.className) as Class<FragmentActivity>
        // setup creates, starts and resumes the new screen, and the idle lets its first queued
        // work run.
        return Robolectric.buildActivity(screen, intent).setup().also { idle() }
    }

    /** The top screen has finished: the one under it resumes. */
    private fun back(top: ActivityController<out FragmentActivity>, under: ActivityController<out FragmentActivity>) {
        // Only a screen that finished itself is paused; under.resume then brings back the screen
        // beneath, as Back would.
        if (top.get().isFinishing) top.pause()
        under.resume()
        idle()
    }

    private fun FragmentActivity.tap(label: String) {
        // Takes the first TextView whose text equals the label, searching depth-first from the
        // decor view, then climbs to the nearest clickable ancestor, since rows often take clicks
        // on their container.
        var view: View = find(window.decorView) { it is TextView && it.text.toString() == label }!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle()
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        // Pre-order, depth-first search that returns the first match.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun rows(list: RecyclerView): List<View> {
        // Idling first lets pending adapter updates reach the list before it is laid out.
        idle()
        // An exact 1080x4000 size gives room for every row; only the children attached after
        // layout are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Null when the row has no view with that id.
     */
    private fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    /**
     * Rows without a name view, such as the nameless last row, are skipped.
     */
    private fun names(list: RecyclerView) = rows(list).mapNotNull { it.text(R.id.location_name_textview) }

    /** My Locations rows as "name|info|tag|session mark". */
    private fun myRows(list: RecyclerView) = rows(list).filter { it.text(R.id.location_name_textview) != null }.map {
        listOf(it.text(R.id.location_name_textview), it.text(R.id.location_info_textview), it.text(R.id.location_tag_textview),
            if (it.findViewById<View>(R.id.session_indicator_view).visibility == View.VISIBLE) "session" else "-").joinToString("|")
    }

    /**
     * Fails with NoSuchElementException if no row has that name.
     */
    private fun row(list: RecyclerView, name: String) = rows(list).first { it.text(R.id.location_name_textview) == name }

    private fun toggle(list: RecyclerView, name: String) {
        row(list, name).findViewById<ImageView>(R.id.toggle_location_imageview).performClick()
        idle()
    }

    /**
     * The resource id of the toggle's drawable, so add state is read as check or plus.
     */
    private fun toggleIcon(list: RecyclerView, name: String) =
        shadowOf(row(list, name).findViewById<ImageView>(R.id.toggle_location_imageview).drawable).createdFromResId

    /**
     * Fails if no dialog has been shown.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun dialogTitle() = shadowOf(latestDialog()).title.toString()

    /**
     * Sorted so comparisons ignore the order rows are stored in.
     */
    private fun storedIds() = Realm.getDefaultInstance().where(RealmLocation::class.java).findAll().map { it.id }.sorted()
}
