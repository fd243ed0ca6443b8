/*
 * Shows the onboarding choice of where the student exercises: two buttons turn blue when tapped
 * and open the next screen, and a third option skips ahead for students without a gym. Each click
 * handler opens its next screen with a right-to-left slide, and onResume turns both buttons grey
 * again so a highlighted choice is cleared when the student comes back.
 */
package com.caldefen.android.plyo.controllers.sign_in.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.core.content.ContextCompat

import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.profile.my_locations.AddLocationsActivity
import com.caldefen.android.plyo.models.realm.Student

class SelectExerciseLocationActivity : PlyoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_exercise_location)
    }

    override fun onResume() {
        super.onResume()

        // This reset runs on every resume, not only in onCreate, because both click handlers leave
        // their button blue when they open the next screen.
        findViewById<Button>(R.id.university_rec_center_button).background = ContextCompat.getDrawable(this, R.drawable.rounded_26dp_placeholder_grey)
        findViewById<Button>(R.id.gym_studio_button).background = ContextCompat.getDrawable(this, R.drawable.rounded_26dp_placeholder_grey)
    }

    fun onUniversityRecCenterClicked(v: View) {

        findViewById<Button>(R.id.university_rec_center_button).background = ContextCompat.getDrawable(this, R.drawable.rounded_26dp_blue)
        this.startActivity(Intent(this, SelectUniversityActivity::class.java))
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    fun onGymOrStudioClicked(v: View) {

        findViewById<Button>(R.id.gym_studio_button).background = ContextCompat.getDrawable(this, R.drawable.rounded_26dp_blue)
        this.startActivity(Intent(this, AddLocationsActivity::class.java))
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    fun onNoGymClicked(v: View) {
        this.startActivity(Intent(this, OnboardingCompletionActivity::class.java))
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Only the no-gym path records the onboarding stage in this file. The university path
        // records it in the adapter once the server accepts the choice.
        Student.getStudentFromRealm()?.updateStudentOnboardingStage("select activity level")
    }
}
