/*
 * Robolectric tests that drive the app's friend, referral, review-prompt, menu and help screens
 * against the stub API server that the ApiServer rule starts for each test. Most tests first sign
 * a student in through the real Sign In screen, which leaves that student stored in the default
 * Realm. They then open screens either directly or by following the intent the previous screen
 * started, pausing that earlier screen first so it later resumes as it would on a device. Shared
 * helpers write to Realm inside transactions, wait for network answers and main-looper work, lay
 * out list rows and press dialog buttons, and server-side effects are read back from the stub
 * server's own student and session records.
 */
package com.caldefen.android.plyo.social

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.MainActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.add_friend.AddFriendActivity
import com.caldefen.android.plyo.controllers.referral.InviteFriendsActivity
import com.caldefen.android.plyo.controllers.settings.CustomizeHomeActivity
import com.caldefen.android.plyo.controllers.sign_in.SignInActivity
import com.caldefen.android.plyo.field
import com.caldefen.android.plyo.latestAlertMessage
import com.caldefen.android.plyo.nextStartedIntent
import com.caldefen.android.plyo.pressAction
import com.caldefen.android.plyo.menu.feedback.HelpAndFeedbackActivity
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.realm.Friend
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.networking.Merchant_Networking
import com.caldefen.android.plyo.networking.PlyoHashAuthInterceptor
import com.caldefen.android.plyo.readableOn
import com.caldefen.android.plyo.splash_screen.LauncherActivity
import com.caldefen.android.plyo.stubserver.PlyoStubServer
import com.caldefen.android.plyo.type
import com.caldefen.android.plyo.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import zendesk.core.AnonymousIdentity
import zendesk.support.CustomField
import zendesk.support.Support
import java.time.Duration
import java.util.Date

/* Shared steps: a student signed in through the Sign In screen, screens opened as the app starts them. */

private fun ApiServer.addStudent(email: String, first: String, last: String) =
    server.addStudent(email, "secret1", first, last, university_id = 1)

/**
 * Signs in with the password that addStudent gives every student; sign-in counts as done once the
 * screen has started its next activity, so the student is stored locally before the caller goes
 * on.
 */
private fun signIn(student: PlyoStubServer.Student) {
    val sign_in = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
    sign_in.field(R.id.email_editText_fragment).setText(student.email)
    sign_in.field(R.id.password_editText_fragment).type("secret1")
    waitUntil("sign in") { sign_in.nextStartedIntent() != null }
}

/** Opens the screen in front, with the window focus that the keyboard's keys need. */
private fun <A : Activity> open(c: Class<A>, intent: Intent? = null): ActivityController<A> =
    Robolectric.buildActivity(c, intent).setup().windowFocusChanged(true)

/** Opens the screen the activity started last. */
@Suppress("UNCHECKED_CAST")
private fun Activity.openNext(): ActivityController<Activity> {
    // Requires that the activity has started something and that the intent names its component;
    // the intent is passed on, so the opened screen sees the same extras.
    val intent = nextStartedIntent()!!
    return open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
}

/**
 * The launcher screen decides where a signed-in student goes; handing its started intent to
 * HomeActivity gives Home whatever the launcher put in it.
 */
private fun home(): ActivityController<HomeActivity> =
    open(HomeActivity::class.java, open(LauncherActivity::class.java).get().nextStartedIntent())

/**
 * Runs change inside a write transaction on the default Realm, which Realm requires for any change
 * to a stored object.
 */
private fun write(change: () -> Unit) {
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    change()
    realm.commitTransaction()
}

/**
 * Applies change to the stored student, so it needs a student in Realm and only works after
 * signIn.
 */
private fun storedStudent(change: Student.() -> Unit) = write { Student.getStudentFromRealm()!!.change() }

/**
 * The L suffix keeps the product in Long: daysAgo(30) subtracts 30 × 86,400,000 = 2,592,000,000
 * ms, which is more than an Int holds.
 */
private fun daysAgo(days: Int) = Date(System.currentTimeMillis() - days * 86_400_000L)

/**
 * Runs every task now due on the main looper, where posted callbacks and dialog work wait until
 * the test lets them run.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits until every request the app sent has been answered and its callback has run. */
private fun settle() {
    // The app's requests go through this one OkHttp client, so a dispatcher with no running calls
    // means every answer has arrived; the idle that follows runs the callbacks those answers
    // posted to the main thread.
    waitUntil("answers") { PlyoHashAuthInterceptor.getPlyoAuthClient("").dispatcher().runningCallsCount() == 0 }
    idle()
}

/**
 * The cast gives access to getButton, which press uses.
 */
private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/**
 * Clicks a button of the newest dialog and idles, so whatever the click posts, such as the next
 * dialog or an activity start, has happened before the next assertion.
 */
private fun press(button: Int) {
    latestDialog().getButton(button).performClick()
    idle()
}

/** The rows of a list, laid out. */
private fun rows(list: RecyclerView): List<View> {
    // The width is fixed at 1080 px and the height capped at 4000 px, then the list is laid out at
    // its measured height; only rows that fit are attached, so a longer list returns just its
    // first rows.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
    list.layout(0, 0, 1080, list.measuredHeight)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/**
 * Reads the text of the TextView with that id and fails if the layout has no such view.
 */
private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * The cast lets this be called on the plain Activity that openNext returns.
 */
private fun Activity.codeField(): EditText = (this as AppCompatActivity).field(R.id.referral_code_editText_fragment)

/**
 * Setting the text and then pressing the keyboard action submits the code the way a user would.
 */
private fun EditText.enter(code: String) {
    setText(code)
    pressAction()
}

/**
 * The first question of the review prompt, which several tests wait for.
 */
private const val ENJOYING = "Enjoying your experience with Plyo?"

@RunWith(RobolectricTestRunner::class)
class AddFriendTest {
    /**
     * A fresh stub server per test, so students and sessions added in one test are not seen by
     * another.
     */
    @get:Rule val api = ApiServer()

    /**
     * The counter is static on Student and would otherwise carry attempts over from an earlier
     * test in the same process.
     */
    @Before fun freshProcess() { Student.add_friend_attempts = 0 }

    @Test
    fun addFriendDoublesTheSessionThenAsksForAReview() {
        val ann = api.addStudent("ann@school.edu", "Ann", "Lee")
        val bob = api.addStudent("bob@school.edu", "Bob", "Ray")
        // Gives the second student a current session on the server, without which the server
        // refuses the add, as the next test shows; the final flag is the current flag that test
        // later clears.
        api.server.sessions.add(PlyoStubServer.Session(900, bob.id, 1, Date(), Date(), true))   // Bob is at the gym
        signIn(ann)
        // Ages the account to 30 days, past the new-account rule that reviewPromptConditions shows
        // blocking the prompt.
        storedStudent { date_created = daysAgo(30) }
        val home = home()
        home.get().findViewById<View>(R.id.total_points_constraintLayout).performClick()        // check in
        // The stored session has id 0 until the server has answered the check-in.
        waitUntil("session on the server") { (Session.currentSession()?.id ?: 0) != 0 }
        // Moves the start back one hour, so the session has an hour of points when Home resumes.
        write { Session.currentSession()!!.startDatetime = Date(System.currentTimeMillis() - 3_600_000) }

        home.get().findViewById<View>(R.id.add_friend_button).performClick()
        // Pausing Home, as happens when the next screen opens, means the resume further down runs
        // Home's refresh again.
        home.pause()
        val add = home.get().openNext()
        // The add screen shows the signed-in student's own name and email.
        assertEquals("Ann Lee", add.get().text(R.id.name_textView))
        assertEquals("ann@school.edu", add.get().text(R.id.email_textView))
        // The recent-friends list stays hidden for a student with no friends yet.
        assertEquals(View.GONE, add.get().findViewById<View>(R.id.recently_added_recyclerView).visibility)

        (add.get() as AddFriendActivity).field(R.id.friend_email_editText_fragment).type("bob@school.edu")
        // A successful add finishes the screen; the three checks after it find the friend on the
        // stored session, in the local friend list and on the server's session.
        waitUntil("screen closes") { add.get().isFinishing }
        assertEquals(bob.id, Session.currentSession()!!.friend_id)
        assertEquals(listOf("bob@school.edu"), Friend.friends().map { it.email })
        assertEquals(bob.id, api.server.sessions.first { it.student_id == ann.id }.friend_id)

        // The add screen goes through its full teardown before Home resumes, in the same order as
        // on a device.
        add.pause().stop().destroy()
        home.resume()
        // Once the session has a friend, the button no longer takes clicks.
        assertFalse(home.get().findViewById<Button>(R.id.add_friend_button).isClickable)
        assertEquals("200", home.get().text(R.id.home_points_textview))                          // 100 + 2 x 50 for the hour

        // The prompt follows adding a friend, and the next wait confirms that the server stored
        // when it was shown.
        waitUntil("review prompt") { latestAlertMessage() == ENJOYING }
        waitUntil("prompt recorded") { api.server.student(ann.email)!!.date_last_prompted_for_review != null }
        press(AlertDialog.BUTTON_NEGATIVE)                                                      // Not really
        assertEquals("Will you take a moment to give us some feedback?", latestAlertMessage())
        press(AlertDialog.BUTTON_POSITIVE)                                                      // Sure!
        // Declining the first question and accepting the second opens the feedback screen.
        assertEquals("com.caldefen.android.plyo.menu.feedback.FeedbackActivity", home.get().nextStartedIntent()!!.component!!.className)
        // takeLast keeps only the two answers, since other events can be logged before them.
        assertEquals(listOf("enjoying_no", "feedback_yes"), FirebaseAnalytics.loggedEvents.map { it.name }.takeLast(2))
        // Choosing to give feedback marks the review as done on the server.
        waitUntil("review done on the server") { api.server.student(ann.email)!!.has_completed_review }
    }

    @Test
    fun recentFriendsAndTheServersOtherAnswers() {
        val ann = api.addStudent("ann@school.edu", "Ann", "Lee")
        val carl = api.addStudent("carl@school.edu", "Carl", "Diaz")                            // not at the gym
        // A friend id on the server's student record makes that friend come back as a recent
        // friend after sign-in.
        ann.friend_ids.add(carl.id)
        signIn(ann)
        // Starts a session straight from the model by location name, without the Home check-in.
        Session.startSession("Recreation & Wellness Center")
        waitUntil("session on the server") { (Session.currentSession()?.id ?: 0) != 0 }
        // Opened directly, so there is no earlier screen to pause.
        val add = open(AddFriendActivity::class.java).get()
        val list = add.findViewById<RecyclerView>(R.id.recently_added_recyclerView)
        val field = add.field(R.id.friend_email_editText_fragment)
        // The one recent friend appears as a single row, under the full name.
        assertEquals(listOf("Carl Diaz"), rows(list).map { it.findViewById<TextView>(R.id.friend_name_textView).text.toString() })
        // Each pair is the typed text and the expected row count: "CAR" and "carl@" keep the row
        // regardless of case, "dia", taken from the last name, drops it, and an empty field shows
        // every recent friend again.
        for ((typed, shown) in listOf("dia" to 0, "CAR" to 1, "x" to 0, "carl@" to 1, "" to 1)) {
            field.setText(typed)
            assertEquals(typed, shown, list.adapter!!.itemCount)
        }

        // An address the server does not know gives the could-not-find message.
        field.type("nobody@school.edu")
        waitUntil("unknown email") { latestAlertMessage() == "Could not find anyone with the email: nobody@school.edu" }
        // Clearing the filter puts the recent friend back at row 0.
        field.setText("")
        // Tapping a recent friend tries to add that friend, who has no current session on the
        // server.
        rows(list)[0].performClick()
        waitUntil("friend not in a session") { latestAlertMessage() == "Unable to add carl@school.edu to your workout. Are you sure they’re at the gym?" }
        api.server.sessions.forEach { it.current = false }                                     // the server closed the session
        // With the student's own session no longer current on the server, the add fails as an
        // unknown session.
        field.type("carl@school.edu")
        waitUntil("unknown session") { latestAlertMessage() == "Could not find your current session. If you are in a session try closing and reopening Plyo." }

        // None of the three refusals closes the screen, sets a friend on the session or records a
        // review prompt.
        assertFalse(add.isFinishing)
        assertEquals(0, Session.currentSession()!!.friend_id)
        assertNull(api.server.student(ann.email)!!.date_last_prompted_for_review)

        // editFriend reports success and replaces the stored name of the friend with the same id.
        assertTrue(Friend.friend_model.editFriend(Realm.getDefaultInstance(), Friend(carl.id, carl.email, "Carl Ruiz")))  // a stored friend edited
        assertEquals(listOf("Carl Ruiz"), Friend.friends().map { it.name })
    }
}

@RunWith(RobolectricTestRunner::class)
class ReferralTest {
    @get:Rule val api = ApiServer()

    /**
     * A clipboard-copy target; choosing it must not count as sharing.
     */
    private val clipboard = ComponentName("com.google.android.apps.docs", "com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")

    @Test
    fun referralCodeIsFetchedKeptAndShared() {
        val ann = api.addStudent("ann@school.edu", "Ann", "Lee")
        signIn(ann)
        val home = home()
        // The right menu icon opens the invite screen.
        home.get().findViewById<View>(R.id.right_menu_imageView).performClick()
        home.pause()
        val invite = home.get().openNext().get()
        // The screen fetches the code from the server and stores it on the local student.
        waitUntil("code") { Student.getStudentFromRealm()!!.referral_code.isNotEmpty() }
        val code = api.server.student(ann.email)!!.referral_code
        // The share button shows the code itself in place of its "Share" label.
        assertEquals(code, invite.text(R.id.share_button))
        assertTrue(invite.findViewById<Button>(R.id.share_button).readableOn())
        // A second invite screen shows the stored code at once.
        assertEquals(code, open(InviteFriendsActivity::class.java).get().text(R.id.share_button))  // kept

        // Sharing starts a system chooser that wraps the send intent.
        invite.findViewById<View>(R.id.share_button).performClick()
        val chooser = invite.nextStartedIntent()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Earn rewards for exercising on campus! We'll both get 50 free points on Plyo if you use my link to download the app: https://share.invite.example/$code",
            send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Plyo", send.getStringExtra(Intent.EXTRA_SUBJECT))

        val chosen = (chooser.getParcelableExtra<IntentSender>(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)       // Android 15
            ?: chooser.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER))!!
        // Reports back to the app that the student chose this component, as the system does after
        // a choice.
        chosen.sendIntent(invite, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, clipboard), null, null)
        idle()
        // Copying to the clipboard leaves the review flag unset, while sending through another app
        // sets it.
        assertFalse(CaldeFen.mCaldeFen.should_prompt_for_review)
        chosen.sendIntent(invite, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.chat", "com.example.chat.Share")), null, null)
        idle()
        assertTrue(CaldeFen.mCaldeFen.should_prompt_for_review)
    }

    @Test
    fun enteringAFriendsCodeEarnsFiftyPoints() {
        // The referrer is given a known code on the server.
        val dana = api.addStudent("dana@school.edu", "Dana", "Fox").apply { referral_code = "DANA123" }
        val ann = api.addStudent("ann@school.edu", "Ann", "Lee")
        signIn(ann)
        val invite = open(InviteFriendsActivity::class.java).get()
        // A new account that has not been referred yet sees the code field.
        assertEquals(View.VISIBLE, invite.codeField().visibility)

        invite.codeField().enter("DANA123")
        waitUntil("referral") { latestAlertMessage() == "You just earned 50 points from Dana Fox. Earn even more by sharing your referral code!" }
        assertEquals("You've Been Invited!", shadowOf(latestDialog()).title)
        val student = Student.getStudentFromRealm()!!
        // 150 is the 100 points the account starts with plus 50 for the referral; the server
        // records the same total, and the referrer also ends at 150.
        assertEquals(150, student.points)
        assertTrue(student.has_been_referred)
        // After a referral, both the field and the label with id textView3 are hidden.
        assertEquals(View.INVISIBLE, invite.codeField().visibility)
        assertEquals(View.INVISIBLE, invite.findViewById<View>(R.id.textView3).visibility)
        assertEquals(150, api.server.student(ann.email)!!.points)
        assertEquals(150, dana.points)
    }

    @Test
    fun referralWindowAndAnswers() {
        api.addStudent("dana@school.edu", "Dana", "Fox").referral_code = "DANA123"
        val ann = api.addStudent("ann@school.edu", "Ann", "Lee")
        signIn(ann)
        // With the student missing, the server refuses to return a referral code.
        api.server.students.remove(ann)                                                          // the code request is refused
        val invite = open(InviteFriendsActivity::class.java).get()
        // Because the request was refused, the button keeps its label and no code is stored.
        settle()
        assertEquals("Share", invite.text(R.id.share_button))
        assertEquals("", Student.getStudentFromRealm()!!.referral_code)
        // Put back so the referral requests that follow reach the server.
        api.server.students.add(ann)

        invite.codeField().enter("DA")                                                         // too short: not sent
        settle()
        assertNull(latestAlertMessage())
        // A code the server does not know gives the invalid-code message.
        invite.codeField().enter("NOPE99")
        waitUntil("unknown code") { latestAlertMessage() == "Please enter a valid referral code." }
        ann.has_been_referred = true                                                           // referred on another device
        invite.codeField().enter("DANA123")
        // The server refuses a student it already counts as referred, and no points are added
        // locally, so the total stays at the starting 100.
        waitUntil("refused") { latestAlertMessage() == "Failed to complete referral." }
        assertEquals(100, Student.getStudentFromRealm()!!.points)

        // A four-day-old account no longer sees the field, and neither does a two-day-old account
        // that is already referred.
        storedStudent { date_created = daysAgo(4) }
        assertEquals(View.INVISIBLE, open(InviteFriendsActivity::class.java).get().codeField().visibility)
        storedStudent { date_created = daysAgo(2); has_been_referred = true }
        assertEquals(View.INVISIBLE, open(InviteFriendsActivity::class.java).get().codeField().visibility)
    }

    @Test
    fun reviewPromptAfterSharingRatesTheApp() {
        val ann = api.addStudent("ann@school.edu", "Ann", "Lee")
        signIn(ann)
        storedStudent { date_created = daysAgo(30) }
        // The controller is kept so the screen can be paused and resumed.
        val invite = open(InviteFriendsActivity::class.java)
        CaldeFen.mCaldeFen.should_prompt_for_review = true                                     // as InviteFriendsReceiver does
        // Resuming is when the screen checks the review flag.
        invite.pause().resume()
        // Runs main-looper work that is due within the next second, enough time for the prompt to
        // be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(ENJOYING, latestAlertMessage())
        press(AlertDialog.BUTTON_POSITIVE)                                                      // Yes!
        assertEquals("Love to hear it! Will you take a moment to rate the app?", latestAlertMessage())
        press(AlertDialog.BUTTON_POSITIVE)                                                      // Sure!
        // Accepting both questions opens the market listing for the app's package.
        assertEquals("market://details?id=com.caldefen.android.plyo", invite.get().nextStartedIntent()!!.dataString)
        assertEquals(listOf("enjoying_yes", "rate_yes"), FirebaseAnalytics.loggedEvents.map { it.name }.takeLast(2))
        // The local student is marked as reviewed at once, and the server catches up
        // asynchronously, also recording when the prompt was shown.
        assertTrue(Student.getStudentFromRealm()!!.has_completed_review)
        waitUntil("review done on the server") { api.server.student(ann.email)!!.has_completed_review }
        assertTrue(api.server.student(ann.email)!!.date_last_prompted_for_review != null)
    }

    @Test
    fun reviewPromptConditions() {
        signIn(api.addStudent("ann@school.edu", "Ann", "Lee"))
        val invite = open(InviteFriendsActivity::class.java)
        // Lets the screen's startup requests finish before dialogs are counted.
        settle()
        // Compares the number of shown dialogs before and after, so an older dialog that still
        // carries the same message does not pass as a new prompt.
        fun promptedAfterSharing(): Boolean {
            val shown = ShadowDialog.getShownDialogs().size
            CaldeFen.mCaldeFen.should_prompt_for_review = true
            invite.pause().resume()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            return ShadowDialog.getShownDialogs().size > shown && latestAlertMessage() == ENJOYING
        }
        assertFalse("new account", promptedAfterSharing())
        // Conditions change one at a time, and every later case keeps the 30-day age set here.
        storedStudent { date_created = daysAgo(30); has_completed_review = true }
        assertFalse("review done", promptedAfterSharing())
        storedStudent { has_completed_review = false; date_last_prompted_for_review = daysAgo(100) }
        // A prompt 100 days ago still blocks a new one and a prompt 200 days ago does not; showing
        // the prompt then makes an immediate second try fail.
        assertFalse("asked 100 days ago", promptedAfterSharing())
        storedStudent { date_last_prompted_for_review = daysAgo(200) }
        assertTrue("asked 200 days ago", promptedAfterSharing())
        assertFalse("just asked", promptedAfterSharing())
    }
}

@RunWith(RobolectricTestRunner::class)
class MenuAndHelpTest {
    @get:Rule val api = ApiServer()

    /**
     * Downloaded merchants and sent support requests live outside the test's own objects, and
     * clearing them lets each test count from nothing.
     */
    @Before fun freshProcess() {
        Merchant.resetDownloadedMerchants()
        Support.INSTANCE.sentRequests.clear()
    }

    @Test
    fun menuRowsOpenTheirScreensAndRewardsShowsTheBadge() {
        val ann = api.addStudent("ann@school.edu", "Ann", "Lee")
        signIn(ann)
        val home = home()
        home.get().findViewById<View>(R.id.left_menu_imageView).performClick()
        home.pause()
        // The left menu icon opens the menu screen.
        val menu = home.get().openNext().get()
        assertEquals("Menu", menu.text(R.id.menu_title_textView))
        val list = menu.findViewById<RecyclerView>(R.id.recyclerView)
        val labels = rows(list).map { it.findViewById<TextView>(R.id.menu_item_title_textview).text.toString() }
        // Seven rows in this order; the loop below clicks the first six and leaves Sign Out alone.
        assertEquals(listOf("Home", "Rewards", "Locations", "Help and Feedback", "Free Points", "Reward History", "Sign Out"), labels)
        // A function rather than a value, because each call lays the list out again and reads the
        // current Rewards row.
        val badge = { rows(list)[1].findViewById<TextView>(R.id.new_rewards_textview) }
        // No badge shows before any merchants are downloaded.
        assertEquals(View.INVISIBLE, badge().visibility)

        Merchant_Networking(ann.plyo_uid).getMerchants(40.0005f, -83.017f, "OH")                 // two merchants with new rewards
        // Downloading merchants updates the badge, with one count per merchant that has new
        // rewards.
        waitUntil("badge") { badge().visibility == View.VISIBLE }
        assertEquals("2", badge().text.toString())

        val screens = listOf("HomeActivity", "controllers.rewards.MerchantsActivity", "controllers.profile.my_locations.MyLocationsActivity",
            "menu.feedback.HelpAndFeedbackActivity", "controllers.referral.InviteFriendsActivity", "menu.RedemptionHistoryActivity")
        // Rows and screens are paired by position, and the row's label is the assertion message,
        // so a failure names the row.
        for ((row, screen) in screens.withIndex()) {
            rows(list)[row].performClick()
            assertEquals(labels[row], "com.caldefen.android.plyo.$screen", menu.nextStartedIntent()!!.component!!.className)
        }
    }

    @Test
    fun helpAndFeedbackRowsOpenPagesAndScreens() {
        signIn(api.addStudent("ann@school.edu", "Ann", "Lee"))
        val help = open(HelpAndFeedbackActivity::class.java).get()
        // Each row is clicked in turn; a web page is recorded by its data URI and a screen by its
        // class name relative to the package.
        val opened = rows(help.findViewById(R.id.recyclerView)).map {
            it.performClick()
            help.nextStartedIntent()!!.let { i -> i.dataString ?: i.component!!.shortClassName }
        }
        assertEquals(listOf(".menu.feedback.ReportBugActivity", ".menu.feedback.FeedbackActivity",
            "https://app.example/faq/", "https://app.example/privacy-policy/"), opened)
    }

    @Test
    fun feedbackAndBugReportsReachZendesk() {
        signIn(api.addStudent("ann@school.edu", "Ann", "Lee"))
        val help = open(HelpAndFeedbackActivity::class.java)
        val sent = Support.INSTANCE.sentRequests
        // Opens the row's screen, submits once empty and once with text, then checks the request
        // recorded by Support and the thank-you dialog on the help screen.
        fun send(row: Int, field: Int, subject: String, kind: String, thanks: String) {
            rows(help.get().findViewById(R.id.recyclerView))[row].performClick()
            help.pause()
            val screen = help.get().openNext()
            val text = screen.get().findViewById<EditText>(field)
            text.pressAction()         // empty: nothing sent
            idle()
            assertEquals(subject, 0, sent.count { it.subject == subject })
            text.setText("The map is great")
            text.pressAction()
            idle()
            // Exactly one request with that subject means the empty submit sent nothing and the
            // text submit sent once.
            val request = sent.single { it.subject == subject }
            assertEquals("The map is great", request.description)
            // List equality makes order matter: platform, device maker and model, SDK level, app
            // version, the kind passed in, then the student's university.
            assertEquals(listOf(CustomField(360022843393L, "Android"), CustomField(360029550814L, Build.MANUFACTURER + " " + Build.MODEL),
                CustomField(360029540153L, Build.VERSION.SDK_INT.toString()), CustomField(360022843413L, "2.9.6"),
                CustomField(360022844733L, kind), CustomField(360022839514L, "Central State University")), request.customFields)
            // The request goes out under an anonymous identity that carries the student's full
            // name and email.
            val identity = request.identity as AnonymousIdentity
            assertEquals("Ann Lee ann@school.edu", identity.name + " " + identity.email)
            // Sending finishes the screen, and the thank-you dialog shows on the help screen once
            // it resumes.
            assertTrue(screen.get().isFinishing)
            screen.pause().stop().destroy()
            help.resume()
            assertEquals(thanks, latestAlertMessage())
            assertEquals("Thank you!", shadowOf(latestDialog()).title)
        }
        // Feedback is row 1 and bug report row 0, as the previous test shows.
        send(1, R.id.feedback_edittext, "User Feedback", "Feedback", "Your feedback has been received :)")
        send(0, R.id.report_bug_edittext, "Report a Bug", "Bug", "Your support request has been received :)")
    }

    @Test
    fun customizeHomeShowsEachStatsTypeAndGoalInStoredOrder() {
        // Opened without signing in.
        val screen = open(CustomizeHomeActivity::class.java).get()
        assertEquals("Customize Home", screen.text(R.id.menu_title_textView))
        // Each row pairs a stats type with its goal, in the stored order.
        assertEquals(listOf("steps 8000", "gym 60", "heart rate 30"), rows(screen.findViewById(R.id.locations_recyclerview)).map {
            it.findViewById<TextView>(R.id.customize_home_item_type_textview).text.toString() + " " +
                it.findViewById<TextView>(R.id.customize_home_item_goal_textview).text
        })
    }

    @Test
    fun bottomNavigationMovesTheGraphAndTheTitle() {
        // Opened without signing in; the action bar title follows the selected destination.
        val main = open(MainActivity::class.java).get()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals("Home", main.supportActionBar!!.title.toString())
        // Selecting an item and idling lets the navigation controller switch destination and
        // update the title.
        nav.selectedItemId = R.id.navigation_dashboard
        idle()
        assertEquals("Dashboard", main.supportActionBar!!.title.toString())
        assertEquals(R.id.navigation_dashboard,
            androidx.navigation.Navigation.findNavController(main, R.id.nav_host_fragment).currentDestination!!.id)
    }
}
