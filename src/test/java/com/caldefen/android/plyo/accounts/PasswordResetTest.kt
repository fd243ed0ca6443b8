/*
 * Walks the forgotten-password flow against the API server. The happy path goes Welcome, sign-in,
 * request, mailed code, and new password, ending on Home with the student stored; after that the
 * server accepts only the new password. The second test checks each rejection: an unknown email, a
 * wrong code, a password that is too short, and mismatched passwords. It also uses the help links
 * to resend the code and open Contact Support. In that test nothing is stored and no screen
 * follows the final failures.
 */
package com.caldefen.android.plyo.accounts

import android.widget.TextView
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.sign_in.SignInActivity
import com.caldefen.android.plyo.controllers.sign_in.password_reset.RequestPasswordResetActivity
import com.caldefen.android.plyo.controllers.sign_in.support.ContactSupportActivity
import com.caldefen.android.plyo.field
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasswordResetTest {
    @get:Rule val api = ApiServer()

    @Test
    fun forgottenPasswordIsResetAndSignsIn() {
        api.server.addStudent("ann@school.edu", "secret1", "Ann", "Lee")
        // With no stored student, the launcher opens Welcome.
        val welcome = launch().next().open()
        welcome.tap("Sign In")
        val sign_in = welcome.next().open()
        sign_in.tap("Forgot your password?")
        val request = sign_in.next().open() as RequestPasswordResetActivity
        // type presses Done, which submits the email and mails the reset code.
        request.field(R.id.email_editText_fragment).type("ann@school.edu")

        val verify = request.next().open()
        assertTrue(request.isFinishing)
        // The expected text includes a trailing period because the email ends a sentence on
        // screen.
        assertEquals("ann@school.edu.", verify.findViewById<TextView>(R.id.verify_password_reset_email_textview)!!.text.toString())
        // Reads the code the server mailed, as the user would copy it from their inbox.
        verify.field(R.id.reset_code_editText_fragment).type(api.server.codeMailedTo("ann@school.edu")!!)

        val complete = verify.next().open()
        complete.enterPasswords("newpass1", "newpass1")
        assertScreen(HomeActivity::class.java, complete.next())
        assertEquals("ann@school.edu", Student.getStudentFromRealm()!!.email)

        // The server now takes the new password only.
        val again = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        again.field(R.id.email_editText_fragment).setText("ann@school.edu")
        // The old password is rejected after the reset.
        assertEquals("Incorrect password. Please try again.",
            alertAfter { again.field(R.id.password_editText_fragment).type("secret1") })
        again.field(R.id.password_editText_fragment).type("newpass1")
        assertScreen(HomeActivity::class.java, again.next())
    }

    @Test
    fun passwordResetRejectsUnknownEmailsWrongCodesAndBadPasswords() {
        api.server.addStudent("ann@school.edu", "secret1")
        val request = Robolectric.buildActivity(RequestPasswordResetActivity::class.java).setup().get()
        assertEquals("Unable to find Plyo account with the provided email.",
            alertAfter { request.field(R.id.email_editText_fragment).type("bob@school.edu") })
        request.field(R.id.email_editText_fragment).type("ann@school.edu")

        val verify = request.next().open()
        // 12345 is not the code that was mailed.
        assertEquals("The code you entered is incorrect or expired. Please try again.",
            alertAfter { verify.field(R.id.reset_code_editText_fragment).type("12345") })

        // The help text's links: a new code by mail, and Contact Support.
        assertEquals("A new code has been sent to your email.",
            alertAfter { verify.tapLink(R.id.verify_password_reset_help_textview, "resend the email") })
        // Two mails went to this address: the first request and the resend.
        assertEquals(2, api.server.outbox.count { it.to == "ann@school.edu" })
        verify.tapLink(R.id.verify_password_reset_help_textview, "contact support.")
        // Contact Support is started, but the test keeps using the verify screen.
        assertScreen(ContactSupportActivity::class.java, verify.next())

        verify.field(R.id.reset_code_editText_fragment).type(api.server.codeMailedTo("ann@school.edu")!!)
        val complete = verify.next().open()
        // Five characters is one below the six-character minimum.
        assertEquals("Password must be at least 6 characters.", alertAfter { complete.enterPasswords("abc12", "abc12") })
        assertEquals("The entered passwords don't match.", alertAfter { complete.enterPasswords("newpass1", "newpass2") })
        // Neither failed attempt started a screen, and no student was stored.
        assertTrue(complete.started().isEmpty())
        assertNull(Student.getStudentFromRealm())
    }
}
