/*
 * Checks where the launcher sends the user, using a student written straight into Realm. With no
 * stored student it opens Welcome. With a stored onboarding_stage it resumes that onboarding
 * screen, and a fully signed-in student goes to Home. The Home case also checks that the FCM token
 * ends up in Realm and on the server, and that the device subscribes to the New-Rewards topic.
 */
package com.caldefen.android.plyo.accounts

import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.controllers.sign_in.WelcomeActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.AgeActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.OnboardingActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.OnboardingCompletionActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.SelectExerciseLocationActivity
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.waitUntil
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchRoutingTest {
    @get:Rule val api = ApiServer()

    /**
     * Writes to Realm directly, so launch sees a stored student without going through sign-in.
     */
    private fun store(student: Student) = Student.student_model.addStudent(Realm.getDefaultInstance(), student)

    @Test
    fun launchOpensWelcomeOrResumesAtTheStoredOnboardingStage() {
        // No stored student opens Welcome
        val screens = mapOf(null to WelcomeActivity::class.java, "beginning" to AgeActivity::class.java, "permissions" to OnboardingActivity::class.java,
            "select location" to SelectExerciseLocationActivity::class.java,
            "select activity level" to OnboardingCompletionActivity::class.java)
        // mapOf keeps insertion order, so the null stage runs first, before any student has been
        // stored.
        for ((stage, screen) in screens) {
            if (stage != null) store(Student(id = 7, email = "ann@school.edu", onboarding_stage = stage))
            val launcher = launch()
            assertScreen(screen, launcher.next())
            // The launcher finishes itself after routing, so Back cannot return to it.
            assertTrue(launcher.isFinishing)
        }
    }

    @Test
    fun signedInStudentOpensHomeAndSendsItsFcmToken() {
        val account = api.server.addStudent("ann@school.edu", "secret1", "Ann", "Lee")
        // The stored student copies id, email and plyo_uid from the server account, as a real
        // sign-in would leave it.
        store(Student(id = account.id, email = account.email, name = "Ann Lee", plyo_uid = account.plyo_uid))

        assertScreen(HomeActivity::class.java, launch().next())

        // The token reaches the stored student and the server, and subscribes to new rewards.
        val token = FirebaseInstanceId.getInstance().getInstanceId().result.token
        // The token upload is asynchronous, so the test polls the server's record until it
        // matches.
        waitUntil("the token on the server") { api.server.student("ann@school.edu")!!.fcm_token == token }
        assertEquals(token, Student.getStudentFromRealm()!!.fcm_token)
        assertTrue("New-Rewards" in FirebaseMessaging.subscribedTopics)
    }
}
