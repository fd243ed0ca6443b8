/*
 * Final onboarding screen. Its button marks the student's onboarding as completed, starts
 * location-based work and replaces the whole task with the home screen, flagged as a first login.
 */
package com.caldefen.android.plyo.controllers.sign_in.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.Session

class OnboardingCompletionActivity : PlyoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_completion)
    }

    fun onUnlockPointsClicked(v: View){
        val student = Student.getStudentFromRealm()
        student?.updateStudentOnboardingStage("completed")
        CaldeFen.mCaldeFen.location_manager.requestLocationForNearbyMerchants()
        val intent = Intent(this, HomeActivity::class.java)
        intent.putExtra("first_login", true)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

        // These calls run after startActivity returns, because launching the home screen does not
        // block. Geofences are registered, and a session may start based on the current location.
        CaldeFen.mCaldeFen.location_manager.registerGeofences()
        Session.startSessionIfNecessaryBasedOnLocation()
    }
}
