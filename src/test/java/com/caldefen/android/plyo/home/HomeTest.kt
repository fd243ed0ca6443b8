/*
 * Exercises Home under Robolectric, with StateGeocoder shadowing the geocoder and the ApiServer
 * rule serving the student, merchants and sessions. The tests cover the greeting and points, the
 * new-rewards badge after the first location fix, and the pager indicators. They also cover the
 * menu, invite and rewards buttons and the first-login referral banner. Further tests cover
 * starting and ending a session by tapping the total, the daily three-hour limit, the conditions
 * for Add Friend, and the settings prompt when background location is denied. signInAnn, openHome,
 * deviceAt and sessionStartedAgo set up the student, the device position and the session timing
 * before the assertions run.
 */
package com.caldefen.android.plyo.home

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.caldefen.android.plyo.*
import com.caldefen.android.plyo.controllers.add_friend.AddFriendActivity
import com.caldefen.android.plyo.controllers.referral.InviteFriendsActivity
import com.caldefen.android.plyo.controllers.rewards.MerchantsActivity
import com.caldefen.android.plyo.menu.MenuActivity
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.stubserver.PlyoStubServer
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StateGeocoder::class])
class HomeTest {
    @get:Rule val api = ApiServer()

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun HomeActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun HomeActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The resource id a view's background was created from, so drawables are compared by resource
     * rather than by instance.
     */
    private fun HomeActivity.drawn(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId
    /**
     * The view's hit rectangle in its parent's coordinates.
     */
    private fun HomeActivity.bounds(id: Int) = Rect().also { findViewById<View>(id).getHitRect(it) }
    /**
     * Null when no alert dialog has been shown since the last reset.
     */
    private fun alertTitle() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { shadowOf(it).title }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun homeShowsTheStudentAndOpensMenuInviteAndRewards() {
        signInAnn(api)      // with no position yet
        val home = openHome().get()
        assertNull(alertTitle())      // location allowed all the time
        assertEquals("Hey, Ann!" to "100", home.text(R.id.menu_title_textView) to home.text(R.id.home_points_textview))
        // Before any fix the pulse is stopped and neither the rewards badge nor the referral
        // banner shows.
        assertFalse(home.pulsate!!.isStarted || home.shows(R.id.new_rewards_textview) || home.shows(R.id.welcome_referral_constraintLayout))

        deviceAt(AWAY)      // the first fix fetches the merchants: Fuel Smoothies and GearUp Online have new rewards
        // The badge appears only after the merchants fetched on the first fix have been answered,
        // so the check is repeated until it holds.
        waitUntil("badge") { home.shows(R.id.new_rewards_textview) }
        assertEquals("2", home.text(R.id.new_rewards_textview))

        val pager = home.findViewById<ViewPager>(R.id.point_count_viewpager)
        assertEquals(2, pager.adapter!!.count)
        pager.currentItem = 1
        // With page 1 selected, the first indicator is gray and the second light blue.
        assertEquals(R.drawable.circle_gray to R.drawable.circle_lightblue, home.drawn(R.id.pager_indicator_view1) to home.drawn(R.id.pager_indicator_view2))

        home.tap(R.id.left_menu_imageView)
        // nextStarted returns the class name of the next started activity, so each tap is checked
        // in turn.
        assertEquals(MenuActivity::class.java.name, home.nextStarted())
        home.tap(R.id.right_menu_imageView)
        assertEquals(InviteFriendsActivity::class.java.name, home.nextStarted())
        home.tap(R.id.redeem_points_constraintLayout)
        assertEquals(MerchantsActivity::class.java.name, home.nextStarted())

        val firstLogin = Intent(home, HomeActivity::class.java).putExtra("first_login", true)
        // The first_login extra on the intent makes Home show the referral banner.
        val welcomed = Robolectric.buildActivity(HomeActivity::class.java, firstLogin).setup().get()
        assertTrue(welcomed.shows(R.id.welcome_referral_constraintLayout))
        // The banner leaves both buttons in sight, and their words stand out from their fill.
        val banner = welcomed.bounds(R.id.welcome_referral_constraintLayout)
        // The banner's hit rectangle must not intersect either button's rectangle.
        assertFalse(listOf(R.id.add_friend_button, R.id.redeem_points_constraintLayout).any { Rect.intersects(banner, welcomed.bounds(it)) })
        val redeem = welcomed.findViewById<ViewGroup>(R.id.redeem_points_constraintLayout)
        // The redeem label is its layout's first child and is checked against that layout, while
        // the add-friend button is checked on its own.
        assertTrue(welcomed.findViewById<TextView>(R.id.add_friend_button).readableOn() && (redeem.getChildAt(0) as TextView).readableOn(redeem))
    }

    @Test
    fun tappingTheTotalStartsAndEndsASession() {
        signInAnn(api)
        val home = openHome().get()
        home.tap(R.id.total_points_constraintLayout)
        // A tap on the total starts a local session at REC at once, before the server has
        // answered.
        assertEquals(REC, Session.currentSession()!!.location)
        assertTrue(home.pulsate!!.isStarted)
        // The server's single session must show as current before the second tap.
        waitUntil("on server") { api.server.sessions.singleOrNull()?.current == true }
        home.tap(R.id.total_points_constraintLayout)
        // The second tap ends the session locally and stops the pulse at once; the server catches
        // up later.
        assertFalse(Session.inSession() || home.pulsate!!.isStarted)
        waitUntil("ended on server") { !api.server.sessions.single().current }
    }

    @Test
    fun dailyLimitEndsTheRunningSessionAndIsShownOnceADay() {
        val today = getStartOfDay(Date())
        // Seeds a finished session on the server from the start of today to 2 × 3,600,000 ms
        // later, that is 2 hours, marked not current.
        signInAnn(api) { api.server.sessions.add(PlyoStubServer.Session(90, it.id, 1, today, Date(today.time + 2 * 3_600_000L), false)) }
        val home = openHome()
        home.get().tap(R.id.total_points_constraintLayout)
        sessionStartedAgo(api, 61)       // 3 hours today
        // The first return to Home ends the running session, yet no dialog shows until the next
        // resume.
        home.pause().stop().restart().resume()     // back to Home
        assertFalse(Session.inSession())
        assertNull(alertTitle())
        home.pause().stop().restart().resume()
        assertEquals("Daily Limit Reached", alertTitle())
        assertEquals("Well done! You’ve reached your 3-hour session limit for the day. You will no longer earn points today, " +
            "but you can come back tomorrow to start earning again. See you then!", latestAlertMessage())
        // Clearing the shadow's latest dialog lets the next check prove the limit alert is not
        // shown a second time that day.
        ShadowAlertDialog.reset()
        home.pause().stop().restart().resume()
        assertNull(alertTitle())
        // Once the limit is reached, tapping the total no longer starts a session.
        home.get().tap(R.id.total_points_constraintLayout)
        assertFalse(Session.inSession())
    }

    @Test
    fun addFriendNeedsASessionTheServerKnows() {
        signInAnn(api)
        val home = openHome().get()
        // With no session, Add Friend shows the check-in alert instead of opening a screen.
        home.tap(R.id.add_friend_button)
        assertEquals("You must be checked-in to add a friend to your session!", latestAlertMessage())
        home.tap(R.id.total_points_constraintLayout)
        home.tap(R.id.add_friend_button)        // before the server has answered
        assertEquals("Your session hasn't been logged in the server yet. Try again in a few moments...", latestAlertMessage())
        // Once sessionStartedAgo has run, the server holds exactly one session and Add Friend
        // opens.
        val session = sessionStartedAgo(api, 0)
        assertEquals(1, api.server.sessions.size)
        home.tap(R.id.add_friend_button)
        assertEquals(AddFriendActivity::class.java.name, home.nextStarted())

        // When the session already has a friend, reloading Home makes the button unclickable and
        // gives it the bordered drawable.
        realmWrite { session.friend_id = 7 }
        home.loadData()
        assertFalse(home.findViewById<View>(R.id.add_friend_button).isClickable)
        assertEquals(R.drawable.rounded_white_button_border, home.drawn(R.id.add_friend_button))
    }

    @Test
    fun deniedBackgroundLocationAsksToOpenSettings() {
        // background = false leaves background location denied, which brings up the permissions
        // dialog on open.
        signInAnn(api, background = false)
        val home = openHome().get()
        assertEquals("Update Location Permissions", alertTitle())
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val started = startedOnceAskedForLocation(home)
        // The positive button must lead to this package's app-details settings and to a permission
        // request that includes background location.
        assertTrue(started.any { it.action == "android.settings.APPLICATION_DETAILS_SETTINGS" && it.data == Uri.parse("package:com.caldefen.android.plyo") })
        assertTrue(started.any { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" &&
            ACCESS_BACKGROUND_LOCATION in it.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!! })
    }
}
