/*
 * Covers account creation through three screens against the ApiServer rule: the three-field create
 * form, the verification code mailed by the server, and the password screen. The full path ends on
 * the onboarding Age screen, with a Student stored at stage "beginning" and a relaunch resuming
 * there. A second test walks each validation alert and the verification help links. The last
 * switches the server to 500 responses and checks each step's own failure alert. The enter helper
 * types the email last, and that typing is what each test expects to submit the form.
 */
package com.caldefen.android.plyo.accounts

import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.widget.TextView
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.sign_in.onboarding.AgeActivity
import com.caldefen.android.plyo.controllers.sign_in.sign_up.CreateAccountActivity
import com.caldefen.android.plyo.controllers.sign_in.sign_up.CreatePasswordActivity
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
class SignUpTest {
    @get:Rule val api = ApiServer()

    /**
     * Sets both names, then types the email; the typing is what each call expects to submit.
     */
    private fun CreateAccountActivity.enter(first_name: String, last_name: String, email: String) {
        field(R.id.first_name_editText_fragment).setText(first_name)
        field(R.id.last_name_editText_fragment).setText(last_name)
        field(R.id.email_editText_fragment).type(email)
    }

    @Test
    fun signUpCreatesTheAccountAndStartsOnboarding() {
        val welcome = launch().next().open()
        welcome.tap("Sign Up")
        val create = welcome.next().open() as CreateAccountActivity
        create.enter("Cara", "Diaz", "cara@school.edu")

        // Verify Account shows the address the code was mailed to.
        val verify = create.next().open()
        // The text view holds the address followed by a period, so the comparison includes it.
        assertEquals("cara@school.edu.", verify.findViewById<TextView>(R.id.verify_account_email_textview)!!.text.toString())
        // The code is read from the server's mail to this address, so the test depends on no fixed
        // code.
        verify.field(R.id.verification_code_editText_fragment).type(api.server.codeMailedTo("cara@school.edu")!!)

        val password = verify.next().open() as CreatePasswordActivity
        // Verify Account finishes when the password screen opens, so Back from there skips it.
        assertTrue(verify.isFinishing)
        // Both password fields must mask their text with PasswordTransformationMethod.
        assertTrue(password.field(R.id.password_editText_fragment).transformationMethod is PasswordTransformationMethod)
        assertTrue(password.field(R.id.confirm_password_editText_fragment).transformationMethod is PasswordTransformationMethod)
        password.enterPasswords("secret1", "secret1")

        val age = password.next()
        assertScreen(AgeActivity::class.java, age)
        // Clear-task with new-task leaves no sign-up screen under Age.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, age.flags)
        val student = Student.getStudentFromRealm()!!
        // The stored id must equal the id the server gave the new student, and the stage starts at
        // "beginning".
        assertEquals(listOf(api.server.student("cara@school.edu")!!.id, "Cara", "Diaz", "beginning"),
            listOf(student.id, student.first_name, student.last_name, student.onboarding_stage))
        // Starting the app again resumes onboarding.
        assertScreen(AgeActivity::class.java, launch().next())
    }

    @Test
    fun signUpRejectsMissingNamesTakenEmailsWrongCodesAndBadPasswords() {
        api.server.addStudent("ann@school.edu", "secret1")
        // Built directly so every rejected attempt below goes to one instance.
        val create = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()

        assertEquals("All fields are required.", alertAfter { create.enter("", "Diaz", "cara@school.edu") })
        // After an empty first name, focus moves to that field.
        assertTrue(create.field(R.id.first_name_editText_fragment).hasFocus())
        assertEquals("All fields are required.", alertAfter { create.enter("Cara", "", "cara@school.edu") })
        assertEquals("There is already a Plyo account with this email address.",
            alertAfter { create.enter("Cara", "Diaz", "ann@school.edu") })
        // None of the three rejected entries started a screen.
        assertTrue(create.started().isEmpty())

        // A valid entry on the same screen still goes through after the alerts.
        create.enter("Cara", "Diaz", "cara@school.edu")
        val verify = create.next().open()
        assertEquals("The code you entered is incorrect. Please try again.",
            alertAfter { verify.field(R.id.verification_code_editText_fragment).type("12345") })

        // The help text's links: a new code by mail, and Contact Support.
        assertEquals("A new email has been sent to the provided address.",
            alertAfter { verify.tapLink(R.id.verify_account_help_textview, "resend the email") })
        // Two mails reach the address: one from creating the account and one from the resend link.
        assertEquals(2, api.server.outbox.count { it.to == "cara@school.edu" })
        // tapLink clicks the span with that text inside the help TextView.
        verify.tapLink(R.id.verify_account_help_textview, "contact support.")
        assertScreen(ContactSupportActivity::class.java, verify.next())

        // After the resend, the code read from the server's mail still passes verification.
        verify.field(R.id.verification_code_editText_fragment).type(api.server.codeMailedTo("cara@school.edu")!!)
        val password = verify.next().open() as CreatePasswordActivity
        // "abc12" has five characters, one short of the six-character minimum, and focus returns
        // to the password field.
        assertEquals("Password must be at least 6 characters.", alertAfter { password.enterPasswords("abc12", "abc12") })
        assertTrue(password.field(R.id.password_editText_fragment).hasFocus())
        assertEquals("The entered passwords don't match.", alertAfter { password.enterPasswords("secret1", "secret2") })
        // No server-side student exists yet, so the account is created only once a valid password
        // pair is submitted.
        assertNull(api.server.student("cara@school.edu"))
        assertTrue(password.started().isEmpty())
    }

    @Test
    fun serverErrorsShowEachStepsFailureAlertAndOpenNothing() {
        val create = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()
        create.enter("Cara", "Diaz", "cara@school.edu")
        val verify = create.next().open()
        // The server is switched to 500 only after the verify screen is open, so the rejection
        // hits the second create attempt and the code check.
        api.rejectWith(500)
        assertEquals("Failed to create account.", alertAfter { create.enter("Cara", "Diaz", "cara@school.edu") })
        assertEquals("Failed to verify code.",
            alertAfter { verify.field(R.id.verification_code_editText_fragment).type(api.server.codeMailedTo("cara@school.edu")!!) })
        // Neither failed step started a screen.
        assertTrue(create.started().isEmpty() && verify.started().isEmpty())
    }
}
