/*
 * Checks the contact-support form reached from the password-reset screen. Submitting it with empty
 * fields shows an alert and files nothing. With the name, email and description filled in, one
 * request is filed with fixed custom fields, and the form closes. Resuming the screen underneath
 * then shows a thank-you alert.
 */
package com.caldefen.android.plyo.accounts

import android.app.AlertDialog
import android.os.Build
import android.widget.EditText
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.sign_in.password_reset.RequestPasswordResetActivity
import com.caldefen.android.plyo.field
import com.caldefen.android.plyo.pressAction
import com.caldefen.android.plyo.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import zendesk.core.AnonymousIdentity
import zendesk.support.CustomField
import zendesk.support.Support

@RunWith(RobolectricTestRunner::class)
class ContactSupportTest {
    @get:Rule val api = ApiServer()

    @Test
    fun contactSupportFilesARequestAndTheScreenUnderItThanks() {
        // sentRequests keeps entries across tests, so it is cleared first; otherwise single()
        // below could see another test's request.
        Support.INSTANCE.sentRequests.clear()
        val reset = Robolectric.buildActivity(RequestPasswordResetActivity::class.java).setup()
        reset.get().tap("Need help? Contact support")
        val support = reset.get().next().open()
        // The reset screen is paused while the form is open, so resume() later brings it back the
        // way the system would.
        reset.pause()

        val description = support.findViewById<EditText>(R.id.contact_support_edittext)!!
        // Pressing the description's keyboard action submits the form.
        val enter = { description.pressAction() }
        assertEquals("All fields are required to submit your request.", alertAfter { enter() })
        support.field(R.id.contact_suppport_name_editText_fragment).setText("Ann Lee")
        // A name alone is still not enough; email and description are required too.
        assertEquals("All fields are required to submit your request.", alertAfter { enter() })
        assertTrue(Support.INSTANCE.sentRequests.isEmpty())

        support.field(R.id.contact_support_email_editText_fragment).setText("ann@school.edu")
        description.setText("I never got my code")
        enter()
        // The request is filed asynchronously, and the form finishes once it has been sent.
        waitUntil("the screen to close") { support.isFinishing }
        val sent = Support.INSTANCE.sentRequests.single()
        val identity = sent.identity as AnonymousIdentity
        assertEquals(listOf("Sign-in", "I never got my code", "Ann Lee", "ann@school.edu"),
            listOf(sent.subject, sent.description, identity.name, identity.email))
        // This is list equality, so the order of the custom fields matters as well as their
        // values.
        assertEquals(listOf(CustomField(360022843393L, "Android"),
            CustomField(360029550814L, Build.MANUFACTURER + " " + Build.MODEL),
            CustomField(360029540153L, Build.VERSION.SDK_INT.toString()), CustomField(360022843413L, "2.9.6"),
            CustomField(360022844733L, "Sign-in"), CustomField(360022839514L, "None")), sent.customFields)

        // Clears the earlier required-fields alerts, so the latest dialog must be the one shown on
        // resume.
        ShadowAlertDialog.reset()
        reset.resume()
        val thanks = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(listOf("Thank you!", "Your support request has been received :)"),
            listOf(shadowOf(thanks).title.toString(), shadowOf(thanks).message.toString()))
    }
}
