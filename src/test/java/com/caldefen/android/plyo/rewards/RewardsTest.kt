/*
 * Drives the rewards screens under Robolectric against a stub API server held by the `api` rule:
 * the merchant feed, merchant profiles, the redemption dialog and its confirm alert, reward
 * history and merchant requests. Each test sets a location through `at`, builds an activity, and
 * follows the intent it starts with `next`. Because the app answers asynchronously, `waitFor` and
 * `answered` step the main looper and poll until a condition holds. Shared static state (merchant
 * lists, redemptions, logged analytics events) is reset before every test, and after every test
 * the run waits until Picasso has no pending image loads.
 */
package com.caldefen.android.plyo.rewards

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.location.*
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.*
import com.caldefen.android.plyo.controllers.rewards.*
import com.caldefen.android.plyo.menu.*
import com.caldefen.android.plyo.models.in_memory.*
import com.caldefen.android.plyo.models.realm.*
import com.caldefen.android.plyo.networking.PlyoHashAuthInterceptor
import com.caldefen.android.plyo.splash_screen.LauncherActivity
import com.caldefen.android.plyo.stubserver.PlyoStubServer
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import io.realm.Realm
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/**
 * The tall screen qualifier lets each list lay out all of its rows at once, which the
 * childCount-based checks such as `names` rely on. `StateGeocoder` supplies whatever state `at`
 * chose.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp", shadows = [StateGeocoder::class])
class RewardsTest {
    /**
     * Gives access to the stub server's students, redemptions and requests, and through
     * `rejectWith` makes the server refuse calls.
     */
    @get:Rule val api = ApiServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server-side account. Its `points` field is the server's balance, which tests compare
     * with the Realm copy.
     */
    private lateinit var student: PlyoStubServer.Student

    /**
     * Merchant lists, redemptions and analytics events are static and outlive a test, so they are
     * cleared first. The student is then seeded with 1000 points both on the server and in Realm,
     * so that both sides start level.
     */
    @Before
    fun signedInStudent() {
        Merchant.resetDownloadedMerchants()
        Merchant.merchants_arranged_by_proximity = false
        Redemption.redemptions.clear()
        FirebaseAnalytics.loggedEvents.clear()
        // Later assertions subtract reward costs from this 1000: for example, 700 after a
        // 300-point reward.
        student = api.server.addStudent("ann@school.edu", "secret1", "Ann", "Lee").apply { points = 1000 }
        write { it.copyToRealmOrUpdate(Student(id = student.id, email = student.email, plyo_uid = student.plyo_uid, points = 1000)) }
        // Without this grant the location fixes simulated by `at` would not reach the app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    // Picasso is one per process: image loads still running would land in the next test's screens and store.
    @After
    fun imageLoadsLand() = waitFor("image loads") {
        (Picasso::class.java.getDeclaredField("targetToAction").apply { isAccessible = true }.get(Picasso.get()) as Map<*, *>).isEmpty()
    }

    /**
     * Walks the real path from the launcher through Home to the feed, then checks ordering, the
     * split into categories, row details and brand-impression analytics.
     */
    @Test
    fun feedFromHomeSplitsMerchantsShowsRowsAndRecordsImpressions() {
        at(40.0005, -83.0170, "Ohio")
        // The launcher's started intent is used as-is, so Home opens exactly as the launcher
        // asked.
        val home = Robolectric.buildActivity(HomeActivity::class.java, next(Robolectric.buildActivity(LauncherActivity::class.java).setup().get())).setup().get()
        home.findViewById<View>(R.id.redeem_points_constraintLayout).performClick()
        val feed = Robolectric.buildActivity(MerchantsActivity::class.java, next(home)).setup()
        val list = feed.get().findViewById<RecyclerView>(R.id.single_feed_recyclerView)
        // Sponsor first, then new rewards first; Pennsylvania's Forbes Bagels is not offered in Ohio.
        waitFor("feed") { names(list) == listOf("Fuel Smoothies", "GearUp Online", "Campus Coffee", "") }
        // Each category holds exactly one merchant: id 1 is featured, id 2 is local and id 3 is
        // online.
        assertEquals(listOf(1, 2, 3), listOf(Merchant.featured_merchants, Merchant.local_merchants, Merchant.online_merchants).map { it.single().id })
        assertEquals("Refuel after every workout", text(list.rowWith("Fuel Smoothies"), R.id.sponsor_tagline_textview))
        assertEquals("0.12 mi", text(list.rowWith("Campus Coffee"), R.id.store_distance_textview))
        // An online merchant's word is centred, clear of the pin.
        val online = list.rowWith("GearUp Online")
        val word = online.findViewById<TextView>(R.id.store_location_textview)
        // Takes the left edge of the drawn text (view left plus the offset of the layout's first
        // line) rather than the view bounds, so the check measures where the centred word actually
        // sits against the pin.
        assertTrue(word.left + word.layout.getLineLeft(0) > online.findViewById<View>(R.id.location_icon_imageview).right)
        // The NEW tag can become visible after the first layout, so its visibility is polled.
        waitFor("NEW tags") { newTag(list.rowWith("GearUp Online"), R.id.new_tag_feed_textview) }
        assertFalse(newTag(list.rowWith("Campus Coffee"), R.id.new_tag_feed_textview))
        // Only waits until the request row appears; the returned view is not used.
        list.rowWith(app.getString(R.string.merchant_request_row))
        // Strips everything from ",Date" onward so timestamps don't matter. `containsAll` allows
        // other saved records alongside the three impressions.
        assertTrue(CaldeFen.mCaldeFen.kinesisRecorder.savedRecords().map { it.data.substringBefore(",Date") }.containsAll((1..3).map { "BrandImpression,MerchantID-$it" }))
        // Pausing the feed is what sends the saved records. The wait below holds until the local
        // store is empty, and the log then shows what was sent.
        feed.pause()
        waitFor("submitted") { CaldeFen.mCaldeFen.kinesisRecorder.savedRecords().isEmpty() }
        assertTrue(ShadowLog.getLogsForTag("KinesisRecorder").any { it.msg.contains("BrandImpression,MerchantID-2") })
    }

    /**
     * Five local merchants in Pennsylvania exceed four, so the feed shows Local and Online tabs
     * instead of a single list.
     */
    @Test
    fun moreThanFourLocalMerchantsGetLocalAndOnlineTabsWithLocalsByDistance() {
        at(40.4430, -79.9420, "Pennsylvania")
        val feed = Robolectric.buildActivity(MerchantsActivity::class.java).setup().get()
        // Both conditions are needed. The five locals can arrive before the list has been sorted
        // by proximity.
        waitFor("merchants") { Merchant.merchants_arranged_by_proximity && Merchant.local_merchants.size == 5 }
        val tabs = feed.findViewById<ViewGroup>(R.id.segmented_options_linearLayout)
        assertEquals(listOf("Local", "Online"), tabs.texts())
        val local = feed.findViewById<RecyclerView>(R.id.in_store_recyclerView)
        val online = feed.findViewById<RecyclerView>(R.id.online_recyclerView)
        tabs.getChildAt(0).performClick()
        waitFor("local list") { names(local) == listOf("Forbes Bagels", "Craig Street Deli", "Oakland Juice Bar", "Schenley Sports", "Southside Cycles", "") }
        // Drops the trailing request row (""), parses "x.xx mi" into numbers, and requires them to
        // be in ascending order.
        val miles = names(local).dropLast(1).map { text(local.rowWith(it), R.id.store_distance_textview).removeSuffix(" mi").toDouble() }
        assertEquals(miles.sorted(), miles)
        // The single-feed list stays invisible while the tabbed lists are in use.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), listOf(local, online, feed.findViewById<View>(R.id.single_feed_recyclerView)).map { it.visibility })
        tabs.getChildAt(1).performClick()
        waitFor("online list") { names(online) == listOf("GearUp Online", "") }
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), listOf(local, online).map { it.visibility })
    }

    /**
     * With no state, only merchants offered everywhere are shown, and the page must not stack a
     * second pulser over the first.
     */
    @Test
    fun aPlaceWithNoStateStillGetsItsMerchantsUnderOnePulser() {
        at(40.0005, -83.0170, null)
        // Only `create` is called here, so the first pulser can be captured before `resume` runs.
        val feed = Robolectric.buildActivity(MerchantsActivity::class.java).create()
        // The assertion after resume shows this first pulser is left unstarted.
        val first = feed.get().pulsate!!
        feed.start().postCreate(null).resume()
        assertFalse(first.isStarted)     // resuming with no merchants yet starts the pulser in its place
        feed.visible()
        // Merchants offered in every state; Ohio's sponsor is left out.
        waitFor("merchants") { names(feed.get().findViewById(R.id.single_feed_recyclerView)).sorted() == listOf("", "Campus Coffee", "GearUp Online") }
    }

    /**
     * Rewards are ordered by cost, and opening a profile whose new rewards were all shown records
     * the visit.
     */
    @Test
    fun profileListsRewardsByCostAndOpeningItMarksNewRewardsSeen() {
        val feed = columbusFeed()
        // Two merchants start with new rewards; opening merchant 3 should bring the count down to
        // one.
        assertEquals(2, Merchant.getMerchantsWithNewRewardsCount())
        val profile = openProfile(feed, "GearUp Online").get()
        // The profile click is logged with merchant id 3, followed by a date that is not checked.
        waitFor("ProfileClick") { ShadowLog.getLogsForTag("KinesisRecorder").any { it.msg.startsWith("PlyoAnalytics: ProfileClick,MerchantID-3,Date") } }
        val rows = rows(profile)
        assertEquals("GearUp Online", profile.findViewById<TextView>(R.id.title_textview).text.toString())
        // Row 0 is the merchant header. An online merchant shows "Online" and a website link.
        assertEquals(listOf("GearUp Online", "Training gear shipped to campus.", "Online", "Visit Website"),
            listOf(R.id.title_textView, R.id.description_textView, R.id.location_textView, R.id.info_link_textView).map { text(rows.getChildAt(0), it) })
        // Rows 1 and 2 are the two rewards. The wait holds until both titles are on screen.
        waitFor("images") { rows.childCount == 3 && (1..2).all { rows.getChildAt(it).findViewById<View>(R.id.reward_item_title_textview).isShown } }
        assertEquals(listOf("Free Training Plan", "20% Off Gear"), (1..2).map { text(rows.getChildAt(it), R.id.reward_item_title_textview) })
        // Only the second reward, "20% Off Gear", carries the NEW tag.
        assertEquals(listOf(false, true), (1..2).map { newTag(rows.getChildAt(it), R.id.new_tag_profile_textview) })
        assertFalse(rows.getChildAt(2).findViewById<View>(R.id.reward_item_progressBar).isShown)
        // Every new reward was shown: the visit is recorded, so the merchant's NEW tag and the badge drop.
        assertNotNull(MerchantProfileClickedRecord.merchantProfileClickedRecord_model.getMerchantProfileClickedRecordWithMerchantId(Realm.getDefaultInstance(), 3))
        assertFalse(Merchant.getMerchant(3)!!.hasNewRewards())
        assertEquals(1, Merchant.getMerchantsWithNewRewardsCount())
    }

    /**
     * Merchant 2 is never loaded into the static lists in this test, so the notification path has
     * to fetch it.
     */
    @Test
    fun profileFromNotificationLoadsAMerchantNotHeldAndStaysOpenAfterARedemption() {
        val profile = profileOf(2, fromNotification = true)
        waitFor("rewards") { rows(profile).childCount == 3 }
        assertEquals("Campus Coffee", profile.findViewById<TextView>(R.id.title_textview).text.toString())
        // A local merchant's header link reads "Get Directions". The rewards follow in cost order:
        // Bike Raffle, then Free Coffee.
        assertEquals(listOf("Get Directions", "Bike Raffle", "Free Coffee"), listOf(R.id.info_link_textView, R.id.reward_item_title_textview,
            R.id.reward_item_title_textview).mapIndexed { i, id -> text(rows(profile).getChildAt(i), id) })
        // The fetched merchant is not added to the held lists.
        assertNull(Merchant.getMerchant(2))
        val coffee = tapReward(profile, "Free Coffee")
        redeem(coffee)
        assertEquals("REDEEMED" to false, coffee.button().text.toString() to coffee.button().isEnabled)
        // After a redemption from a notification, the profile stays open.
        assertFalse(profile.isFinishing)
        // With every reward used up, the loaded page keeps one pulser, not a second over the first.
        val seed = api.server.redemptions.single().merchant
        // Fills the server's redemptions up to each reward's per-student total, so the next load
        // of this merchant returns no rewards left to use.
        seed.rewards.forEach { r -> repeat(r.per_user_maximum_redemptions_total) { api.server.redemptions.add(PlyoStubServer.Redemption(0, student.id, r, seed, "", Date(0))) } }
        val again = synchronized(api.server) { Robolectric.buildActivity(MerchantProfileActivity::class.java, profile.intent).create().get() }   // the server answers only once the page is created
        var cancelled = false
        // The listener must be attached before the answer arrives. A cancel shows that the loaded
        // page stopped its first pulser rather than starting a second over it.
        again.pulsate!!.addListener(object : AnimatorListenerAdapter() { override fun onAnimationCancel(animation: Animator) { cancelled = true } })
        val calls = PlyoHashAuthInterceptor.getPlyoAuthClient(student.plyo_uid).dispatcher()
        while (calls.runningCallsCount() > 0) Thread.sleep(20)     // the answer waits on the main looper
        // Runs the answer that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cancelled)
    }

    /**
     * A local merchant's header opens a maps search; an online merchant's header opens its website
     * in a Custom Tab.
     */
    @Test
    fun directionsOpenMapsAndTheWebsiteOpensInACustomTab() {
        val feed = columbusFeed()
        val coffee = openProfile(feed, "Campus Coffee")
        header(coffee.get()).let { assertEquals("Get Directions", it.text.toString()); it.performClick() }
        val maps = next(coffee.get())
        // The street address is URL-encoded into the maps query.
        assertEquals(Intent.ACTION_VIEW to "https://maps.google.com/maps?q=1739%20N%20High%20St%2C%20Columbus%2C%20OH", maps.action to maps.dataString)
        // The coffee profile is destroyed and the feed resumed, so the next `openProfile` starts
        // from the feed.
        back(coffee, feed)
        val gear = openProfile(feed, "GearUp Online").get()
        header(gear).performClick()
        val tab = next(gear)
        assertEquals("https://gearup.example", tab.dataString)
        // The Custom Tabs session extra marks the intent as a Custom Tab launch rather than a
        // plain browser view.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    /**
     * An online promo code redemption charges points on both sides, stores the code in Realm and
     * logs the analytics event.
     */
    @Test
    fun redeemingAnOnlineCodeDropsPointsAndShowsTheCode() {
        val dialog = tapReward(openProfile(columbusFeed(), "GearUp Online").get(), "20% Off Gear")
        assertEquals(app.getString(R.string.online_promocode_redemption_description), text(dialog.window!!.decorView, R.id.redemption_description_textview))
        assertTrue(dialog.button().readableOn())
        redeem(dialog)
        // The code is generated by the server, so it is read from the server's single redemption.
        val code = api.server.redemptions.single().code
        assertEquals("Tap to use:\n$code", dialog.button().text.toString())
        // 1000 − 300 = 700, both in Realm and on the server. This reward costs 300.
        assertEquals(700 to 700, Student.getStudentFromRealm()!!.points to student.points)
        // The held code is stored by reward id (30), which lets a later profile restore it.
        assertEquals(code, Realm.getDefaultInstance().where(PromoCode::class.java).equalTo("reward_id", 30).findFirst()!!.code)
        val event = FirebaseAnalytics.loggedEvents.single { it.name == "reward_redeemed" }.params
        assertEquals("GearUp Online" to "20% Off Gear", event.getString(FirebaseAnalytics.Param.AFFILIATION) to event.getString(FirebaseAnalytics.Param.CAMPAIGN))
    }

    /**
     * The review prompt must not appear in either case: when the server has nothing to review (its
     * redemptions were cleared) or when it answers 500.
     */
    @Test
    fun noReviewIsAskedWhenTheServerHasNoRedemptionsToReviewOrAnswersWithAnError() {
        val profile = openProfile(columbusFeed(), "GearUp Online").get()
        for ((title, refused) in listOf("20% Off Gear" to false, "Free Training Plan" to true)) {
            val dialog = tapReward(profile, title)
            redeem(dialog)
            if (refused) api.rejectWith(500) else api.server.redemptions.clear()
            dialog.cancel()                                                                     // closed after the redemption
            answered { true }
            // The title is the assertion message, so a failure names the round that asked for a
            // review.
            assertNotEquals(title, "Enjoying your experience with Plyo?", latestAlertMessage())
        }
    }

    /**
     * A code redeemed earlier is restored on reopening, tapping it copies the code and then opens
     * the reward's link; a link reward goes through the same confirm step.
     */
    @Test
    fun aHeldCodeIsRestoredCopiedAndUsedAndALinkOpens() {
        val feed = columbusFeed()
        var profile = openProfile(feed, "GearUp Online")
        redeem(tapReward(profile.get(), "20% Off Gear"))
        // Read now, before the profile is destroyed, so it can be compared with the restored
        // button.
        val code = api.server.redemptions.single().code
        back(profile, feed)
        // Reopened: the student's weekly limit is reached, but today's code still opens the dialog.
        profile = openProfile(feed, "GearUp Online")
        // Even though the weekly limit is reached, the held code opens the dialog, and tapping the
        // button copies it.
        tapReward(profile.get(), "20% Off Gear").button().let { assertEquals("Tap to use:\n$code", it.text.toString()); it.performClick() }
        assertEquals("Code Copied to Clipboard!", shadowOf(latest()).title.toString())
        assertEquals(code, clip())
        // Confirming the copy alert opens the redemption URL.
        positive()
        assertEquals("https://gearup.example/redeem", next(profile.get()).dataString)
        val link = tapReward(profile.get(), "Free Training Plan")
        redeem(link)
        // A link reward's button reads "TAP TO USE" with no code.
        link.button().let { assertEquals("TAP TO USE", it.text.toString()); it.performClick() }
        assertEquals("Your Link is Ready!", shadowOf(latest()).title.toString())
        positive()
        assertEquals("https://gearup.example/plan", next(profile.get()).dataString)
        // Used up (one per student): the refreshed list leaves it out.
        back(profile, feed)
        val rows = rows(openProfile(feed, "GearUp Online").get())
        // Skips header row 0. Only "20% Off Gear" remains once "Free Training Plan" has reached
        // its one-per-student total.
        assertEquals(listOf("20% Off Gear"), (1 until rows.childCount).map { text(rows.getChildAt(it), R.id.reward_item_title_textview) })
    }

    /**
     * An in-store code is shown once on a disabled button. A raffle disables its button and shows
     * one entry in the reward's row.
     */
    @Test
    fun anInStoreCodeIsShownOnceAndARaffleAddsAnEntry() {
        val feed = columbusFeed()
        val fuel = openProfile(feed, "Fuel Smoothies")
        // Street, two spaces, then the sponsor's distance to two decimals.
        assertEquals("High Street  0.42 mi", text(rows(fuel.get()).getChildAt(0), R.id.location_textView))      // the sponsor's distance
        val smoothie = tapReward(fuel.get(), "Free Smoothie")
        redeem(smoothie)
        // The button shows the server's code itself and is disabled, so it cannot be shown again.
        assertEquals(api.server.redemptions.last().code to false, smoothie.button().text.toString() to smoothie.button().isEnabled)
        back(fuel, feed)
        val coffee = openProfile(feed, "Campus Coffee").get()
        val raffle = tapReward(coffee, "Bike Raffle")
        redeem(raffle)
        assertEquals("REDEEMED" to false, raffle.button().text.toString() to raffle.button().isEnabled)
        // The entry count is refreshed asynchronously, so it is polled.
        waitFor("raffle entry") { text(rows(coffee).rowWith("Bike Raffle"), R.id.raffle_entries_textview) == "1 Entry" }
        // Both redemptions together took 600 of the 1000 points.
        assertEquals(400, Student.getStudentFromRealm()!!.points)
    }

    /**
     * Each reward trips one or two gates. The message shown reveals which gate is checked first.
     */
    @Test
    fun redemptionGatesRunInTheCodesOrderAndOnlyAFreshCodeSkipsThem() {
        // Defaults: cost 100, one redemption per student per week, 10 per week and 5 per day
        // overall. Passing `week`, `day` or `mine` at those limits trips the matching gate.
        fun reward(id: Int, cost: Int = 100, week: Int = 0, day: Int = 0, mine: Int = 0, promo: Boolean = false) = Reward(id, title = "Reward $id",
            point_cost = cost, redeem_through_promocode = promo, redeem_online = promo, per_user_weekly_limit = 1, user_redemptions_this_week = mine,
            maximum_redemptions_per_week = 10, redemptions_this_week = week, maximum_redemptions_per_day = 5, redemptions_today = day, date_new = Date(0))
        // Reward 1 trips points and the weekly total, 2 the weekly and daily totals, 3 the daily
        // total and the student's own weekly limit, 4 only the student's limit, and 5 and 6 points
        // with a held promo code.
        val merchant = Merchant(id = 99, rewards = mutableListOf(reward(1, cost = 2000, week = 10), reward(2, week = 10, day = 5),
            reward(3, day = 5, mine = 1), reward(4, mine = 1), reward(5, cost = 2000, promo = true), reward(6, cost = 2000, promo = true)))
        // Each reward links back to its merchant.
        merchant.rewards.forEach { it.merchant = merchant }
        // Holding merchant 99 in the online list lets `profileOf(99)` show it without the server.
        Merchant.online_merchants.add(merchant)
        val now = System.currentTimeMillis()
        // FRESH is one hour old and STALE two days old (86,400,000 ms per day).
        write { it.copyToRealmOrUpdate(PromoCode(5, "FRESH", Date(now - 3_600_000))); it.copyToRealmOrUpdate(PromoCode(6, "STALE", Date(now - 2 * 86_400_000L))) }
        val profile = profileOf(99)
        // Reward 1 answers with points, so points are checked before the weekly total. Reward 2
        // answers weekly, so weekly is checked before daily. Reward 3 answers daily, so daily is
        // checked before the student's limit.
        val messages = listOf(1, 2, 3, 4, 6).map { rows(profile).rowWith("Reward $it").performClick(); latestAlertMessage() }
        assertEquals(listOf("Not enough points!", "This reward has reached its limit for the week. Please check back soon!",
            "This reward has reached its limit for the day. Please check back tomorrow!",
            "You've reached your limit on this reward for the week. Please check back soon!", "Not enough points!"), messages)
        // Reward 5 costs 2000 against 1000 points, but its one-hour-old code opens the dialog
        // directly. Reward 6's two-day-old code does not skip the points check.
        rows(profile).rowWith("Reward 5").performClick()
        assertEquals("Tap to use:\nFRESH", latest().button().text.toString())
    }

    /**
     * A refused redemption changes nothing locally. A 404 for a held merchant keeps its rewards.
     */
    @Test
    fun refusedAnswersLeavePointsAndRewardsAsTheyWere() {
        val dialog = tapReward(openProfile(columbusFeed(), "GearUp Online").get(), "20% Off Gear")
        // The server's balance (100) is below the 300 cost while Realm still holds 1000, so only
        // the server refuses.
        student.points = 100
        val before = dialog.button().text.toString()
        // Waits for the failure alert, since no analytics event will come.
        redeem(dialog, done = { latestAlertMessage() == "Failed to redeem." })
        assertEquals(before, dialog.button().text.toString())
        assertEquals(1000, Student.getStudentFromRealm()!!.points)
        assertTrue(Realm.getDefaultInstance().where(PromoCode::class.java).findAll().isEmpty())
        assertTrue(FirebaseAnalytics.loggedEvents.none { it.name == "reward_redeemed" })
        // A held merchant the server no longer knows (404) keeps its rewards when its profile refreshes them.
        val gone = Merchant(id = 99, rewards = mutableListOf(Reward(9, title = "Old Reward", per_user_maximum_redemptions_total = 1)))
        Merchant.online_merchants.add(gone)
        profileOf(99, fromNotification = true)
        answered { true }
        assertEquals(listOf("Old Reward"), gone.rewards.map { it.title })
    }

    /**
     * History is listed newest first. Only a code redeemed about an hour ago can be used; a
     * two-day-old link shows as expired.
     */
    @Test
    fun rewardHistoryIsNewestFirstAndOnlyFreshCodesCanBeUsed() {
        val now = System.currentTimeMillis()
        // `hours` doubles as the redemption id, and the point cost is 100 + hours, so the
        // one-hour-old row shows 101.
        fun redemption(title: String, code: String, link: String, hours: Int) = PlyoStubServer.Redemption(hours, student.id,
            PlyoStubServer.SeedReward().apply { this.title = title; point_cost = 100 + hours; link_url = link },
            PlyoStubServer.SeedMerchant().apply { name = "Shop"; store_location = "Main St" }, code, Date(now - hours * 3_600_000L))
        // Added out of date order, so the newest-first order comes from the app.
        api.server.redemptions.addAll(listOf(redemption("Old Link", "", "https://shop.example/deal", 48), redemption("Fresh Code", "CODE1", "", 1), redemption("In Store", "", "", 72)))
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        menu.findViewById<RecyclerView>(R.id.recyclerView).rowWith("Reward History").performClick()
        val rows = Robolectric.buildActivity(RedemptionHistoryActivity::class.java, next(menu)).setup().get().findViewById<RecyclerView>(R.id.redemptions_recyclerview)
        waitFor("history") { rows.childCount == 3 }
        assertEquals(listOf("Fresh Code", "Old Link", "In Store"), (0..2).map { text(rows.getChildAt(it), R.id.reward_title_textview) })
        val date = Date(now - 3_600_000L)
        // Date and time, then am/pm in lowercase with no space, as the row formats it.
        assertEquals(listOf("Shop Main St", "Redeemed: " + SimpleDateFormat("M/d/yyyy 'at' h:mm", Locale.US).format(date) + SimpleDateFormat("a", Locale.US).format(date).lowercase(), "101"),
            listOf(R.id.advertiser_name_textview, R.id.date_created_textview, R.id.points_textview).map { text(rows.getChildAt(0), it) })
        assertEquals(listOf("Tap to Use Code", "Expired"), (0..1).map { text(rows.getChildAt(it), R.id.promocode_info_textview) })
        rows.getChildAt(1).performClick()
        // Tapping an expired row opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        rows.getChildAt(0).performClick()
        assertEquals("CODE1", clip())
        assertEquals("Code Copied to Clipboard!", shadowOf(latest()).title.toString())
        // With no redemptions, a fresh history screen shows its empty text.
        api.server.redemptions.clear()
        val empty = Robolectric.buildActivity(RedemptionHistoryActivity::class.java).setup().get()
        waitFor("empty text") { empty.findViewById<View>(R.id.no_redemptions_textview).isShown }
    }

    /**
     * A blank request is refused with an alert. A filled one is sent, the screen closes, and the
     * feed confirms once resumed.
     */
    @Test
    fun requestAMerchantFromTheFeed() {
        val feed = columbusFeed()
        feed.get().findViewById<RecyclerView>(R.id.single_feed_recyclerView).rowWith(app.getString(R.string.merchant_request_row)).performClick()
        feed.pause()
        // Focus is given so the text field can take the IME action.
        val request = Robolectric.buildActivity(RequestMerchantActivity::class.java, next(feed.get())).setup().windowFocusChanged(true).get()
        val field = request.findViewById<EditText>(R.id.request_edittext)
        field.pressAction()
        assertEquals("Request can't be blank.", latestAlertMessage())
        field.setText("A climbing gym cafe")
        field.pressAction()
        assertTrue(request.isFinishing)
        // The request is sent asynchronously, so the server's stored requests are polled.
        waitFor("request stored") { api.server.requests.any { it.kind == "merchant" && it.fields["request"] == "A climbing gym cafe" } }
        feed.resume()
        // The confirmation appears only after the feed resumes.
        assertEquals("Your request has been received :)", latestAlertMessage())
    }

    /*------------------------------- Helpers ---------------------------------------------------*/

    // waitUntil, with the clock running on meanwhile (Picasso hands loaded images over after a delay).
    private fun waitFor(what: String, condition: () -> Boolean) =
        waitUntil(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

    /**
     * Wraps `block` in a single Realm transaction on the default instance.
     */
    private fun write(block: (Realm) -> Unit) = Realm.getDefaultInstance().let { it.beginTransaction(); block(it); it.commitTransaction() }

    /**
     * `state` is set before the fix is simulated, so the geocoder answers with it when the app
     * looks up the location. The fix is stamped with the current time.
     */
    private fun at(latitude: Double, longitude: Double, state: String?) {
        StateGeocoder.state = state
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() })
    }

    /**
     * Four rows are the three Ohio merchants plus the request row.
     */
    private fun columbusFeed(): ActivityController<MerchantsActivity> {
        at(40.0005, -83.0170, "Ohio")
        val feed = Robolectric.buildActivity(MerchantsActivity::class.java).setup()
        waitFor("merchants") { Merchant.merchants_arranged_by_proximity && names(feed.get().findViewById(R.id.single_feed_recyclerView)).size == 4 }
        return feed
    }

    // Taps the merchant's row, leaves the feed and opens the profile the tap started, once the refreshed rewards are in.
    private fun openProfile(feed: ActivityController<MerchantsActivity>, name: String): ActivityController<MerchantProfileActivity> {
        feed.get().findViewById<RecyclerView>(R.id.single_feed_recyclerView).rowWith(name).performClick()
        // The feed is paused before the profile starts, as when leaving it.
        feed.pause()
        val profile = Robolectric.buildActivity(MerchantProfileActivity::class.java, next(feed.get())).setup()
        // More than one row means the header plus at least one reward.
        answered { rows(profile.get()).childCount > 1 }
        return profile
    }

    /**
     * Opens a profile directly by merchant id. `from_notification` is added only when asked for.
     */
    private fun profileOf(id: Int, fromNotification: Boolean = false): MerchantProfileActivity = Robolectric.buildActivity(MerchantProfileActivity::class.java,
        Intent(app, MerchantProfileActivity::class.java).putExtra("merchant_id", id).apply { if (fromNotification) putExtra("from_notification", true) }).setup().get()

    // Until no API call is in flight and the condition holds, then once more for the answer last posted to the main looper.
    private fun answered(condition: () -> Boolean) {
        // The student's auth client. Its dispatcher's running-call count shows API requests still
        // in flight.
        val calls = PlyoHashAuthInterceptor.getPlyoAuthClient(student.plyo_uid).dispatcher()
        waitFor("API answers") { calls.runningCallsCount() == 0 && condition() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /**
     * The profile is destroyed before the feed resumes, as on a back press.
     */
    private fun back(profile: ActivityController<MerchantProfileActivity>, feed: ActivityController<MerchantsActivity>) {
        profile.pause().stop().destroy()
        feed.resume()
    }

    /**
     * Takes the next intent the activity started and removes it from Robolectric's queue, so each
     * call sees a new one.
     */
    private fun next(activity: Activity): Intent = activity.nextStartedIntent()!!

    private fun rows(profile: MerchantProfileActivity): RecyclerView = profile.findViewById(R.id.merchant_profile_recyclerView)

    /**
     * The header row's link: directions for local merchants, the website for online ones.
     */
    private fun header(profile: MerchantProfileActivity): TextView = rows(profile).getChildAt(0).findViewById(R.id.info_link_textView)

    private fun latest() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun AlertDialog.button() = findViewById<Button>(R.id.redemption_button)

    /**
     * Taps the row, then checks that the latest dialog is the one for `title` before returning it.
     */
    private fun tapReward(profile: MerchantProfileActivity, title: String): AlertDialog {
        rows(profile).rowWith(title).performClick()
        return latest().also { assertEquals(title, text(it.window!!.decorView, R.id.title_textview)) }
    }

    // The dialog's button, then "Redeem" on the confirm alert, until the answer is shown.
    private fun redeem(dialog: AlertDialog, done: () -> Boolean = { FirebaseAnalytics.loggedEvents.isNotEmpty() }) {
        // Cleared so the default `done` waits for an event from this redemption, not an earlier
        // one.
        FirebaseAnalytics.loggedEvents.clear()
        dialog.button().performClick()
        positive()
        waitFor("redemption answered", done)
    }

    // Alert buttons answer through a message on the main looper.
    private fun positive() {
        // Presses the positive button of the most recent alert.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Rows lay out asynchronously, so the search is repeated on each `waitFor` step until a row
     * contains `text` in any of its TextViews.
     */
    private fun RecyclerView.rowWith(text: String): View {
        var row: View? = null
        waitFor("row $text") { row = (0 until childCount).map { getChildAt(it) }.firstOrNull { text in it.texts() }; row != null }
        return row!!
    }

    // Merchant names of the laid-out rows, top to bottom; "" for the request row.
    private fun names(list: RecyclerView): List<String> =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView?>(R.id.merchant_item_name_textview)?.text?.toString() ?: "" }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as no tag.
     */
    private fun newTag(row: View, id: Int) = row.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Depth first, in child order. Buttons and EditTexts are TextViews, so their text is included;
     * any other leaf view adds nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
}
