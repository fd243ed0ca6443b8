/*
 * Runs a two-page onboarding pager that asks for location access first and notifications second.
 * Swiping is turned off, so pages change only from code. The pager listener copies the selected
 * page into current_position and recolours the two indicator dots. didTapOnboardingAction branches
 * on that index: on page 0 it requests location permission or moves to page 1. On page 1 it starts
 * fetching the push token in the background and moves to the exercise-location screen, clearing
 * the task. onResume skips to page 1 once the app-wide flag showed_location_settings is set.
 */
package com.caldefen.android.plyo.controllers.sign_in.onboarding

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.models.realm.Student
import kotlinx.android.synthetic.main.activity_onboarding.*

class OnboardingActivity : PlyoActivity() {

    private lateinit var onboardingPagerAdapter: OnboardingPagerAdapter
    // Mirrors the pager's selected page. It starts at 0 and changes only in onPageSelected, so
    // jumps made by setting currentItem update it as well.
    var current_position: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // Swipes are ignored, so the user moves forward only through the action button or the jump
        // in onResume.
        onboarding_viewpager.setPagingEnabled(false)

        // Both pages inflate the same layout, and the adapter fills in per-page text and images by
        // position.
        onboardingPagerAdapter = OnboardingPagerAdapter(arrayOf(R.layout.page_onboarding_explainer, R.layout.page_onboarding_explainer), this)
        // Any extra named presented, whatever its value, makes the adapter show the back arrow on
        // page 0.
        onboardingPagerAdapter.presented = intent.hasExtra("presented")
        onboarding_viewpager.adapter = onboardingPagerAdapter

        onboarding_viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                current_position = position
                if(position == 0){
                    pager_indicator_view1.setBackgroundResource(R.drawable.circle_lightblue)
                    pager_indicator_view2.setBackgroundResource(R.drawable.circle_gray)
                } else if (position == 1){
                    pager_indicator_view1.setBackgroundResource(R.drawable.circle_gray)
                    pager_indicator_view2.setBackgroundResource(R.drawable.circle_lightblue)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Returning to page 0 after the location settings flow was shown moves straight to the
        // notifications page.
        if (onboarding_viewpager.currentItem == 0 && CaldeFen.mCaldeFen.showed_location_settings){
            onboarding_viewpager.currentItem = 1
        }
    }

    // The View argument is not read; it only matches the signature of a layout click handler.
    fun didTapOnboardingAction(v: View){
        when (current_position){
            0 -> {
                // Location permission
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)){
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), CaldeFen.mCaldeFen.location_manager.RECORD_REQUEST_CODE)
                } else {
                    // Only on API 29 exactly is a previous denial checked. On any other level,
                    // with no rationale pending, the pager advances without a request; for
                    // example, SDK 30 goes directly to page 1.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        if(CaldeFen.mCaldeFen.location_manager.hasDeniedLocationPermission()) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), CaldeFen.mCaldeFen.location_manager.RECORD_REQUEST_CODE)
                        } else {
                            onboarding_viewpager.currentItem = 1
                        }
                    } else {
                        onboarding_viewpager.currentItem = 1
                    }
                }
            }
            1 -> {
                val firebaseMessaging = FirebaseMessaging.getInstance()
                // The token arrives asynchronously, so the navigation below runs at once. The
                // student record is updated later, only on success and only if a stored student
                // exists.
                firebaseMessaging.token.addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.i("FCM", "Fetching FCM registration token failed", task.exception)
                        return@OnCompleteListener
                    }

                    // Get new FCM registration token
                    val fcm_token = task.result

                    if (fcm_token != null) {
                        val student = Student.getStudentFromRealm()
                        student?.updateFCMToken(fcm_token)
                    }
                })
                goToSelectExerciseLocation()
            }
        }
    }

    private fun goToSelectExerciseLocation() {
        val intent = Intent(this, SelectExerciseLocationActivity::class.java)
        // Clearing the task removes this activity from the back stack, so Back from the next
        // screen cannot return to onboarding.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        val student = Student.getStudentFromRealm()
        // The stage is saved after the next screen is launched; if no student is stored, nothing
        // is saved.
        student?.updateStudentOnboardingStage("select location")
    }

    fun goToLocationSettings(){
        val intent = Intent(this, LocationSettingsActivity::class.java)
        startActivity(intent)
    }

    fun didTapPrivacyPolicy(v: View){
        val builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(this, Uri.parse("https://www.company.example/privacy-policy#location"))
    }
}
