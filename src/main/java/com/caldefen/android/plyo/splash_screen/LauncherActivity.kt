package com.caldefen.android.plyo.splash_screen

import android.content.Intent
import android.os.Bundle

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.sign_in.WelcomeActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.AgeActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.OnboardingActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.OnboardingCompletionActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.SelectExerciseLocationActivity
import com.caldefen.android.plyo.models.realm.PromoCode
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.FailedSessionUpload
import com.caldefen.android.plyo.models.realm.session.Session

/**
 * Picks the first screen from the stored student's state, then finishes.
 */
class LauncherActivity : PlyoActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_launcher)

    val student = Student.getStudentFromRealm()
    if (student != null) {
      // once they've logged in, they should be funneled into getting through the onboarding process, unless they already have and are reloading the app now
      if (student.onboarding_stage == "beginning") {
        intent = Intent(this, AgeActivity::class.java)
      } else if (student.onboarding_stage == "permissions") {
        intent = Intent(this, OnboardingActivity::class.java)
      } else if (student.onboarding_stage == "select location") {
        intent = Intent(this, SelectExerciseLocationActivity::class.java)
      } else if (student.onboarding_stage == "select activity level") {
        intent = Intent(this, OnboardingCompletionActivity::class.java)
      } else {
        // update the token so we can handle notifications properly, do it here so it is attached to any user, neew or not
        try {
          // The listener runs later, so it reads the student from Realm again. Reading result on a
          // failed task throws, and the inner catch handles that.
          FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
              try {
                val token = task?.result?.token
                if (token != null) {
                  val student = Student.getStudentFromRealm()
                  student?.updateFCMToken(token)
                }
              } catch (error: Exception) {
                // don't really need to do anything about it, but this will help prevent crashes
              }
            })
        } catch (e: Exception) {}

        // clear out old sessions
        Session.removeOldSessions()

        PromoCode.removeOldPromoCodes()

        // send again the session uploads that failed earlier
        FailedSessionUpload.retryFailedUploads()

        // start a session if the current location calls for it
        Session.startSessionIfNecessaryBasedOnLocation()

        intent = Intent(this, HomeActivity::class.java)
      }
    } else {
      // Having no stored student also clears any remaining login state.
      CaldeFen.logOut() // no stored student: make sure the user is logged out and go to the Welcome page
      intent = Intent(this, WelcomeActivity::class.java)
    }
    // Assigning intent above replaced this activity's own intent, which is what gets started here.
    startActivity(intent)

    // Finishing keeps Back from returning to this launcher.
    finish()
  }

}
