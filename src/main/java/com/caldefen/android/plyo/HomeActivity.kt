/*
 * Runs the home screen. It shows a two-page points pager with dot indicators, a view that pulses
 * only while a session is active, the total-points label, a new-rewards badge and the add-friend
 * button. onCreate builds these views and shrinks several of them on displays under 1000 pixels
 * tall. It also reads the launch extras and prepares the animator before calling loadData.
 * onResume calls loadData again, so the screen picks up session and student changes made
 * elsewhere. onStart checks location permission and the daily session limit, and the overridden
 * menu hooks supply the title, the icons and navigation to the menu and invite screens.
 */
package com.caldefen.android.plyo

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.caldefen.android.plyo.controllers.add_friend.AddFriendActivity
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.controllers.referral.InviteFriendsActivity
import com.caldefen.android.plyo.controllers.rewards.MerchantsActivity
import com.caldefen.android.plyo.menu.MenuActivity
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.models.realm.session.SessionLimit
import com.caldefen.android.plyo.networking.Session_Networking

class HomeActivity : MenuInterfaceActivity() {
    /**
     * Set in onCreate before loadData first runs. loadData calls notifyDataSetChanged on it, so
     * reading it before that assignment would throw.
     */
    private lateinit var pointsCounterPagerAdapter: PointCounterPagerAdapter
    /**
     * Built once in onCreate. loadData starts or cancels it depending on whether a session is
     * active, and the safe calls do nothing if it is still null.
     */
    var pulsate: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        val viewPager: ViewPager = findViewById<View>(R.id.point_count_viewpager) as ViewPager
        // Both entries use the same layout, so the pager always holds exactly two pages. That is
        // why the page listener only needs to tell page 0 apart from every other position.
        pointsCounterPagerAdapter = PointCounterPagerAdapter(
            arrayOf(R.layout.page_point_counter, R.layout.page_point_counter),
            this
        )
        viewPager.adapter = pointsCounterPagerAdapter
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageSelected(position: Int) {
                // The selected page's dot turns light blue and the other turns grey. Any position
                // other than 0 counts as the second page.
                if (position == 0) {
                    findViewById<View>(R.id.pager_indicator_view1).setBackgroundResource(R.drawable.circle_lightblue)
                    findViewById<View>(R.id.pager_indicator_view2).setBackgroundResource(R.drawable.circle_gray)
                } else {
                    findViewById<View>(R.id.pager_indicator_view1).setBackgroundResource(R.drawable.circle_gray)
                    findViewById<View>(R.id.pager_indicator_view2).setBackgroundResource(R.drawable.circle_lightblue)
                }
            }

            // Left empty because only page selection affects the indicators.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })


        // resize to handle smaller phones
        val metrics = this.resources.displayMetrics
        // heightPixels is in raw pixels, not dp, so whether this branch runs depends on screen
        // density as well as physical size.
        if (metrics.heightPixels < 1000) {
            val pointsTextView = findViewById<View>(R.id.home_points_textview) as TextView
            pointsTextView.textSize = 36f
            val totalPointsTextView = findViewById<View>(R.id.points_label_textview) as TextView
            totalPointsTextView.textSize = 13f

            var scale: Float = resources.displayMetrics.density
            var lp = viewPager.layoutParams
            // Converts dp to pixels with rounding. At density 2.0, 112 dp becomes (224 +
            // 0.5).toInt() = 224 px, and every size below uses the same +0.5 pattern.
            lp.height = (112*scale + 0.5f).toInt()
            viewPager.layoutParams = lp

            val plyoImageView = findViewById<ImageView>(R.id.plyo_icon_imageview)
            lp = plyoImageView.layoutParams
            lp.height = (27*scale + 0.5f).toInt()
            lp.width = (38*scale + 0.5f).toInt()
            plyoImageView.layoutParams = lp

            val constraintSet = ConstraintSet()
            val homeConstraintLayout = findViewById<ConstraintLayout>(R.id.home_constraintLayout)
            // Cloning the current layout lets applyTo keep all other constraints. Only the left
            // and right links of the total-points block are replaced, giving it 75 dp margins on
            // each side.
            constraintSet.clone(homeConstraintLayout)
            constraintSet.connect(R.id.total_points_constraintLayout, ConstraintSet.LEFT, R.id.home_constraintLayout, ConstraintSet.LEFT, (75*scale + 0.5f).toInt())
            constraintSet.connect(R.id.total_points_constraintLayout, ConstraintSet.RIGHT, R.id.home_constraintLayout, ConstraintSet.RIGHT, (75*scale + 0.5f).toInt())
            constraintSet.applyTo(homeConstraintLayout)

            val addFriendButton = findViewById<View>(R.id.add_friend_button) as Button
            lp = addFriendButton.layoutParams
            lp.height = (35*scale + 0.5f).toInt()
            lp.width = (109*scale + 0.5f).toInt()
            addFriendButton.layoutParams = lp
            addFriendButton.textSize = 12f
        }

        // Determine if referral banner needs to be displayed
        if (intent.hasExtra("first_login")) {
            // The extra is read as a Serializable and cast to Boolean.
            val firstLogin: Boolean = intent.extras!!.getSerializable("first_login") as Boolean
            if (firstLogin) {
                // The banner is shown only when the flag is true.
                findViewById<ConstraintLayout>(R.id.welcome_referral_constraintLayout).visibility = View.VISIBLE
            }
        }

        // Handle being opened from a checkout campaign notification
        if (intent.hasExtra("checkout_notification_impression_id")) {
            val impressionId = intent.extras!!.getSerializable("checkout_notification_impression_id") as Int
            handleCheckoutNotificationCampaignOpened(impressionId)
        }

        // Add pulsing animation
        pulsate = ObjectAnimator.ofPropertyValuesHolder(
            findViewById<View>(R.id.pulsating_view),
            PropertyValuesHolder.ofFloat("scaleX", 1.08f),
            PropertyValuesHolder.ofFloat("scaleY", 1.08f))

        // Scales to 108% over 800 ms, then REVERSE mode plays it back to 100%, repeating forever,
        // so one full pulse takes 1.6 s. The animator is only built here; loadData decides whether
        // it runs.
        pulsate?.setDuration(800)
        pulsate?.repeatCount = ValueAnimator.INFINITE
        pulsate?.repeatMode = ValueAnimator.REVERSE
        pulsate?.interpolator = DecelerateInterpolator()

        // Set up
        loadData()
        // Unlike loadData, which onResume also calls, the new-rewards badge is set only here, when
        // the activity is created.
        setUpNewRewardsView()
    }

    override fun onStart() {
        super.onStart()
        // These checks run on every start, so they repeat each time the activity comes back to the
        // foreground.
        if (CaldeFen.mCaldeFen.location_manager.hasDeniedLocationPermission()) showLocationSettingsAlertDialog()
        showSessionLimitAlertIfNecessary()
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    override fun onStop() {
        super.onStop()
        // onCreate does not run again on a plain restart, so hiding the banner here keeps it from
        // reappearing even though the launch intent still carries first_login.
        findViewById<ConstraintLayout>(R.id.welcome_referral_constraintLayout).visibility = View.INVISIBLE
    }

    /**
     * Refresh the views from the current session and student
     */
    fun loadData() {

        // Wrapped in runOnUiThread so it can be called from any thread. On the UI thread the block
        // runs immediately.
        runOnUiThread {
            if (Session.inSession()) {
                pulsate?.start()
            }else {
                // Cancelling alone may leave the view partly enlarged, so the scale is also reset
                // to 1.
                pulsate?.cancel()
                findViewById<View>(R.id.pulsating_view).clearAnimation()
                findViewById<View>(R.id.pulsating_view).scaleX = 1f
                findViewById<View>(R.id.pulsating_view).scaleY = 1f
            }

            findViewById<TextView>(R.id.home_points_textview).text = Student.getStudentFromRealm()?.totalPoints.toString()
            pointsCounterPagerAdapter.notifyDataSetChanged()

            val addFriendButton = findViewById<Button>(R.id.add_friend_button)
            // The button is made unclickable and given the white style only when a session is
            // active and already has a non-zero friend_id. Otherwise it stays clickable with the
            // light-blue style; both branches use the same label.
            if (Session.inSession() && Session.currentSession()!!.friend_id != 0){
                addFriendButton.setTextColor(ContextCompat.getColor(this@HomeActivity, R.color.colorPlyoBlue))
                addFriendButton.setBackgroundResource(R.drawable.rounded_white_button_border)
                addFriendButton.text = "2X Points"
                addFriendButton.isClickable = false
            }
            else{
                addFriendButton.setTextColor(Color.WHITE)
                addFriendButton.setBackgroundResource(R.drawable.rounded_light_blue_button_border)
                addFriendButton.text = "2X Points"
                addFriendButton.isClickable = true
            }
        }

    }

    fun setUpNewRewardsView() {
        runOnUiThread {
            // Only a positive count shows the badge. A count of zero hides both the circle and the
            // number with INVISIBLE, so the layout keeps their space.
            val count = Merchant.getMerchantsWithNewRewardsCount()
            if (count > 0) {
                findViewById<TextView>(R.id.new_rewards_textview).text = count.toString()
                findViewById<View>(R.id.new_rewards_black_circle_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.new_rewards_textview).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.new_rewards_black_circle_view).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.new_rewards_textview).visibility = View.INVISIBLE
            }
        }
    }

    override fun getMenuTitle(): String {
        val student = Student.getStudentFromRealm()
        // Returns an empty title when no student is stored.
        if(student != null) return "Hey, " + student.firstName.capitalize() + "!"
        return ""
    }
    override fun showRightMenuImageView(): Boolean {
        return true
    }
    override fun getLeftMenuBitmap(): Bitmap {
        return BitmapFactory.decodeResource(this.resources, R.drawable.hamburger);
    }
    override fun onLeftMenuSelected(){
        // The menu slides in from the left, while the invite, add-friend and merchants screens
        // slide in from the right.
        startActivity(Intent(this, MenuActivity::class.java));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    override fun getRightMenuBitmap(): Bitmap {
        return BitmapFactory.decodeResource(this.resources, R.drawable.invite);
    }
    override fun onRightMenuSelected(){
        startActivity(Intent(this, InviteFriendsActivity::class.java));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    /**
     * Add Friend
     */
    fun onAddFriendClicked(view: View) {
        if(Session.inSession()){
            // Returns silently if no current session is available after the inSession check.
            val session = Session.currentSession() ?: return
            // A session id of 0 is treated as not yet logged on the server. createSession is
            // called and the user is told to retry, so AddFriendActivity only opens once the id is
            // non-zero. With no stored student, nothing happens.
            if(session.id == 0){
                // We have to log session start before adding friend
                val student = Student.getStudentFromRealm()
                if(student != null){
                    val session_networking = Session_Networking(student.plyo_uid)
                    session_networking.createSession(session)
                    showAlertDialog("Add Friend", "Your session hasn't been logged in the server yet. Try again in a few moments...")
                }
            }else{
                startActivity(Intent(this, AddFriendActivity::class.java))
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }else{
            showAlertDialog("Add Friend", "You must be checked-in to add a friend to your session!")
        }
    }

    fun onRedeemPointsSelected(view: View) {
        startActivity(Intent(this, MerchantsActivity::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    //region Session Limit
    private fun showSessionLimitAlertIfNecessary() {
        // At the limit, an active session is ended without a dialog. With no active session, the
        // dialog appears only if wasLastSessionLimitNotificationToday is false, and
        // addOrUpdateSessionLimit is called after showing it.
        if (SessionLimit.isAtSessionLimit()) {
            if (Session.inSession())
                Session.endSession()
            else if (!SessionLimit.wasLastSessionLimitNotificationToday()) {
                showAlertDialog(
                    title = "Daily Limit Reached",
                    message = "Well done! You’ve reached your 3-hour session limit for the day. You will no longer earn points today, but you can come back tomorrow to start earning again. See you then!"
                )
                SessionLimit.addOrUpdateSessionLimit()
            }
        }
    }
    //endregion

    // Toggles the session when the total points view is tapped
    fun didTapTotal(view: View) {
        // Each tap flips the session state. A new session always uses the fixed location name
        // passed below.
        if (Session.inSession())
            Session.endSession()
        else
            Session.startSession("Recreation & Wellness Center")
    }

}
