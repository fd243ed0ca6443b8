/*
 * Drives the sign-in screens under Robolectric against the server held by the ApiServer rule,
 * seeding students through api.server before each flow. One test goes from the launched app to
 * Welcome and checks where its two buttons lead. Another signs a seeded student in and checks two
 * things: Home opens as a fresh task, and the stored Student matches the server's record. The
 * third collects each failure alert, including one from a separate server that answers 503, and
 * then checks that a correct sign-in still reaches Home. The email is set with setText and the
 * password with type, and after the typing a started screen or an alert is expected.
 */
package com.caldefen.android.plyo.accounts

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.sign_in.SignInActivity
import com.caldefen.android.plyo.controllers.sign_in.sign_up.CreateAccountActivity
import com.caldefen.android.plyo.field
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.type
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A JUnit rule read through its getter; api.server is where tests seed students and read back
     * what the app sent.
     */
    @get:Rule val api = ApiServer()

    /**
     * Fills the form in the order the assertions rely on: email text first, then the typed
     * password, after which a result is expected.
     */
    private fun SignInActivity.signIn(email: String, password: String) {
        field(R.id.email_editText_fragment).setText(email)
        field(R.id.password_editText_fragment).type(password)
    }

    @Test
    fun welcomeOpensSignUpAndSignIn() {
        // The launcher's first started screen is opened so its buttons can be tapped; with no
        // student stored it is the Welcome screen.
        val welcome = launch().next().open()
        welcome.tap("Sign Up")
        assertScreen(CreateAccountActivity::class.java, welcome.next())
        // The same Welcome instance is tapped again; next() then yields the screen started by this
        // second tap.
        welcome.tap("Sign In")
        assertScreen(SignInActivity::class.java, welcome.next())
    }

    @Test
    fun signInStoresTheStudentAndOpensHome() {
        api.server.addStudent("ann@school.edu", "secret1", "Ann", "Lee")
        val welcome = launch().next().open()
        welcome.tap("Sign In")
        val sign_in = welcome.next().open() as SignInActivity

        // The email field checks its text and shows the tick.
        sign_in.field(R.id.email_editText_fragment).setText("ann@school.edu")
        // The tick lives inside the email field's fragment view, so it is reached through the
        // fragment manager and requireView rather than the activity's own view tree.
        val tick = sign_in.supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!.requireView()
            .findViewById<ImageView>(R.id.validation_imageView)!!
        assertEquals(View.VISIBLE, tick.visibility)

        sign_in.field(R.id.password_editText_fragment).type("secret1")
        val home = sign_in.next()
        assertScreen(HomeActivity::class.java, home)
        // Clear-task together with new-task means Back from Home cannot return to Welcome or Sign
        // In.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, home.flags)
        val student = Student.getStudentFromRealm()!!
        // The stored student must carry the server's plyo_uid and the onboarding stage
        // "completed", along with the seeded email and names.
        assertEquals(listOf("ann@school.edu", "Ann", "Lee", "completed", api.server.student("ann@school.edu")!!.plyo_uid),
            listOf(student.email, student.first_name, student.last_name, student.onboarding_stage, student.plyo_uid))
    }

    @Test
    fun failedSignInsShowTheirAlertAndStoreNothing() {
        api.server.addStudent("ann@school.edu", "secret1")
        // Built directly rather than through Welcome, so this one instance receives all three
        // failed attempts and the final good one.
        val sign_in = Robolectric.buildActivity(SignInActivity::class.java).setup().get()

        // Each alertAfter runs the block and returns the alert text it produced; an unknown email
        // and a wrong password give different messages.
        assertEquals("Unable to find Plyo account with the provided email.",
            alertAfter { sign_in.signIn("bob@school.edu", "secret1") })
        assertEquals("Incorrect password. Please try again.", alertAfter { sign_in.signIn("ann@school.edu", "secret2") })

        // A server that answers with another error (503 here) gets the failure alert, not a crash.
        val down = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // With the HttpServer API, a length of -1 sends the 503 status with no body.
        down.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        down.start()
        try {
            // The app is pointed at the 503 server through this property; the finally block
            // restores the rule's URL so the retry at the end reaches the real server.
            System.setProperty("plyo.api.url", "http://127.0.0.1:${down.address.port}/")
            assertEquals("There was an error signing in to your Plyo account.",
                alertAfter { sign_in.signIn("ann@school.edu", "secret1") })
        } finally {
            down.stop(0)
            System.setProperty("plyo.api.url", api.server.url)
        }
        // After all three failures no student is stored and the screen has started nothing.
        assertNull(Student.getStudentFromRealm())
        assertTrue(sign_in.started().isEmpty())

        // Each failure leaves the form ready for another try.
        sign_in.signIn("ann@school.edu", "secret1")
        assertScreen(HomeActivity::class.java, sign_in.next())
    }
}
