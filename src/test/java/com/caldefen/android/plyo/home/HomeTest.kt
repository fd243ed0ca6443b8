package com.caldefen.android.plyo.home

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.add_friend.AddFriendActivity
import com.caldefen.android.plyo.controllers.referral.InviteFriendsActivity
import com.caldefen.android.plyo.controllers.rewards.MerchantsActivity
import com.caldefen.android.plyo.latestAlertMessage
import com.caldefen.android.plyo.menu.MenuActivity
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.nextStarted
import com.caldefen.android.plyo.stubserver.PlyoStubServer
import com.caldefen.android.plyo.getStartOfDay
import com.caldefen.android.plyo.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HomeTest.OhioGeocoder::class])
class HomeTest {
    @get:Rule val api = ApiServer()

    /** The device's Geocoder: every position is in Ohio. */
    @Implements(Geocoder::class)
    class OhioGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) = listOf(Address(Locale.US).apply { adminArea = "Ohio" })
    }

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun HomeActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun View.drawn() = shadowOf(background).createdFromResId

    @Test
    fun homeShowsTheStudentAndOpensMenuInviteAndRewards() {
        signInAnn(api)      // with no position yet
        val home = openHome().get()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())   // location allowed all the time
        assertEquals("Hey, Ann!", home.text(R.id.menu_title_textView))
        assertEquals("100", home.text(R.id.home_points_textview))
        assertFalse(home.pulsate!!.isStarted)
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.new_rewards_textview).visibility)
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.welcome_referral_constraintLayout).visibility)

        deviceAt(AWAY)      // the first fix fetches the merchants here: Fuel Smoothies and GearUp Online have new rewards
        waitUntil("badge") { home.findViewById<View>(R.id.new_rewards_textview).visibility == View.VISIBLE }
        assertEquals("2", home.text(R.id.new_rewards_textview))

        val pager = home.findViewById<ViewPager>(R.id.point_count_viewpager)
        assertEquals(2, pager.adapter!!.count)
        pager.currentItem = 1
        assertEquals(R.drawable.circle_gray, home.findViewById<View>(R.id.pager_indicator_view1).drawn())
        assertEquals(R.drawable.circle_lightblue, home.findViewById<View>(R.id.pager_indicator_view2).drawn())

        home.tap(R.id.left_menu_imageView)
        assertEquals(MenuActivity::class.java.name, home.nextStarted())
        home.tap(R.id.right_menu_imageView)
        assertEquals(InviteFriendsActivity::class.java.name, home.nextStarted())
        home.tap(R.id.redeem_points_constraintLayout)
        assertEquals(MerchantsActivity::class.java.name, home.nextStarted())

        val firstLogin = Intent(home, HomeActivity::class.java).putExtra("first_login", true)
        val welcomed = Robolectric.buildActivity(HomeActivity::class.java, firstLogin).setup().get()
        assertEquals(View.VISIBLE, welcomed.findViewById<View>(R.id.welcome_referral_constraintLayout).visibility)
    }

    @Test
    fun tappingTheTotalStartsAndEndsASession() {
        signInAnn(api)
        val home = openHome().get()
        home.tap(R.id.total_points_constraintLayout)
        assertEquals(REC, Session.currentSession()!!.location)
        assertTrue(home.pulsate!!.isStarted)
        waitUntil("on server") { api.server.sessions.singleOrNull()?.current == true }
        home.tap(R.id.total_points_constraintLayout)
        assertFalse(Session.inSession())
        assertFalse(home.pulsate!!.isStarted)
        waitUntil("ended on server") { !api.server.sessions.single().current }
    }

    @Test
    fun dailyLimitEndsTheRunningSessionAndIsShownOnceADay() {
        val today = getStartOfDay(Date())
        signInAnn(api) { api.server.sessions.add(PlyoStubServer.Session(90, it.id, 1, today, Date(today.time + 2 * 3_600_000L), false)) }
        val home = openHome()
        home.get().tap(R.id.total_points_constraintLayout)
        sessionStartedAgo(api, 61)       // 3 hours today
        home.pause().stop().restart().resume()     // back to Home
        assertFalse(Session.inSession())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        home.pause().stop().restart().resume()
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Daily Limit Reached", shadowOf(alert).title)
        assertEquals("Well done! You’ve reached your 3-hour session limit for the day. You will no longer earn points today, " +
            "but you can come back tomorrow to start earning again. See you then!", latestAlertMessage())
        ShadowAlertDialog.reset()
        home.pause().stop().restart().resume()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        home.get().tap(R.id.total_points_constraintLayout)
        assertFalse(Session.inSession())
    }

    @Test
    fun addFriendNeedsASessionTheServerKnows() {
        signInAnn(api)
        val home = openHome().get()
        home.tap(R.id.add_friend_button)
        assertEquals("You must be checked-in to add a friend to your session!", latestAlertMessage())
        home.tap(R.id.total_points_constraintLayout)
        home.tap(R.id.add_friend_button)        // before the server has answered
        assertEquals("Your session hasn't been logged in the server yet. Try again in a few moments...", latestAlertMessage())
        val session = sessionStartedAgo(api, 0)
        assertEquals(1, api.server.sessions.size)
        home.tap(R.id.add_friend_button)
        assertEquals(AddFriendActivity::class.java.name, home.nextStarted())

        realmWrite { session.friend_id = 7 }
        home.loadData()
        val button = home.findViewById<View>(R.id.add_friend_button)
        assertFalse(button.isClickable)
        assertEquals(R.drawable.rounded_white_button_border, button.drawn())
    }

    @Test
    fun deniedBackgroundLocationAsksToOpenSettings() {
        signInAnn(api, background = false)
        val home = openHome().get()
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Update Location Permissions", shadowOf(alert).title)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val started = startedOnceAskedForLocation(home)
        assertTrue(started.any { it.action == "android.settings.APPLICATION_DETAILS_SETTINGS" && it.data == Uri.parse("package:com.caldefen.android.plyo") })
        assertTrue(started.any { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" &&
            it.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION) })
    }
}
