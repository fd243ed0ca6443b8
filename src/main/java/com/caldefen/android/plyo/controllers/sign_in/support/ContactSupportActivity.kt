/*
 * Collects a name, an email address and a message, and files them as a support ticket through the
 * Zendesk Support SDK when Enter is pressed in the message box. Two UnderlinedEditTextFragment
 * instances hold the name and email fields, and this activity answers their placeholder and
 * validation-type queries by matching fragment ids. On Enter, the key handler checks the fields in
 * order, sets an anonymous Zendesk identity from the name and email, and submits a CreateRequest
 * that carries device details as custom fields. The sending_support_request flag blocks duplicate
 * submissions until the callback reports an error; on success the activity closes.
 */
package com.caldefen.android.plyo.controllers.sign_in.support

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.EditText

import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.models.realm.University
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback

import kotlinx.android.synthetic.main.activity_contact_support.*

import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request
import zendesk.support.Support

class ContactSupportActivity : MenuInterfaceActivity(), UnderlinedEditTextFragment.UnderlinedEditTextInterface {
    /**
     * Built when the activity is constructed, and the !! throws if the Support provider is null,
     * so Support must be set up before this screen opens.
     */
    val requestProvider = Support.INSTANCE.provider()!!.requestProvider()

    /**
     * Set just before a request goes out and cleared only in onError; on success the activity
     * finishes, so it never needs resetting there.
     */
    var sending_support_request = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_support)

        // Key listeners get both the down and the up event of one press, so only ACTION_DOWN of
        // Enter is handled, which runs the checks once per press.
        contact_support_edittext.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_ENTER
            ) {
                val name_fragment = supportFragmentManager.findFragmentById(R.id.contact_suppport_name_editText_fragment)
                // Fields are checked in order: name, then email, then message. An empty name or
                // email shows the alert, but an empty message does nothing.
                if (name_fragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).text.toString().isEmpty()) { //Not Empty Validation
                    showAlertDialog("Whoops!", "All fields are required to submit your request.")
                } else {
                    val email_fragment = supportFragmentManager.findFragmentById(R.id.contact_support_email_editText_fragment)
                    if (email_fragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).text.toString().isEmpty()) {
                        showAlertDialog("Whoops!", "All fields are required to submit your request.")
                    } else {
                        if (contact_support_edittext.text.toString().isNotEmpty()) {
                            if (sending_support_request == false) {
                                sending_support_request = true
                                // Re-reads the same two fragment views to build the identity, and
                                // the !! calls throw if either fragment or its view is gone.
                                val identity = AnonymousIdentity.Builder()
                                    .withNameIdentifier(
                                        (supportFragmentManager.findFragmentById(R.id.contact_suppport_name_editText_fragment)!!
                                            .view!!.findViewById(R.id.underlined_editText) as EditText).text.toString()
                                    )
                                    .withEmailIdentifier(
                                        (supportFragmentManager.findFragmentById(R.id.contact_support_email_editText_fragment)!!
                                            .view!!.findViewById(R.id.underlined_editText) as EditText).text.toString()
                                    )
                                    .build()
                                // The identity is set before createRequest so the request is filed
                                // under this name and email.
                                Zendesk.INSTANCE.setIdentity(identity)

                                val callback: ZendeskCallback<Request> = object : ZendeskCallback<Request>() {
                                    override fun onSuccess(createdRequest: Request?) {
                                        // Stores 3 in the shared request_sent_code field, then
                                        // closes the screen with a slide transition.
                                        CaldeFen.mCaldeFen.request_sent_code = 3
                                        finish()
                                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                                    }

                                    override fun onError(errorResponse: ErrorResponse?) {
                                        if (errorResponse?.reason != null) {
                                            Log.d("Zendesk Error", errorResponse.reason!!)
                                        }
                                        // Clearing the flag lets the user press Enter again to
                                        // retry.
                                        sending_support_request = false
                                    }
                                }
                                val request = CreateRequest()
                                request.setSubject("Sign-in")
                                request.setDescription(contact_support_edittext.text.toString())
                                // The values are a platform label, manufacturer plus model (for
                                // example "acme" and "X1" give "acme X1"), the SDK level as text,
                                // an app version string, the category, and the stored university's
                                // name, or "None" when Realm has none.
                                request.setCustomFields(
                                    listOf(
                                        CustomField(
                                            360022843393L,
                                            "Android"
                                        ),
                                        CustomField(
                                            360029550814L,
                                            Build.MANUFACTURER.toString() + " " + Build.MODEL.toString()
                                        ),
                                        CustomField(360029540153L, Build.VERSION.SDK_INT.toString()),
                                        CustomField(360022843413L, "2.9.6"),
                                        CustomField(360022844733L, "Sign-in"),
                                        CustomField(
                                            360022839514L,
                                            University.getMyUniversityFromRealm()?.name ?: "None"
                                        )
                                    )
                                )
                                requestProvider.createRequest(request, callback)
                            }

                        }
                    }
                }
            }
            // Returning false leaves the key event unconsumed, so the EditText still handles Enter
            // after the checks.
            false
        }

    }

    override fun onStart() {
        super.onStart()
        // Focuses the name field and asks for the soft keyboard each time the screen becomes
        // visible.
        supportFragmentManager.findFragmentById(R.id.contact_suppport_name_editText_fragment)!!.view!!.findViewById<EditText>(R.id.underlined_editText).requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun getMenuTitle(): String {
        return "Contact Support"
    }

    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        return when(fragment.id) {
            // Matches the asking fragment's id against the two known fragments, and any other
            // fragment gets an empty string. Each findFragmentById is asserted non-null, so a
            // layout without either fragment throws here.
            supportFragmentManager.findFragmentById(R.id.contact_suppport_name_editText_fragment)!!.id -> {
                "Name"
            }
            supportFragmentManager.findFragmentById(R.id.contact_support_email_editText_fragment)!!.id -> {
                "Email"
            }
            else -> { "" }
        }
    }

    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        return when(fragment.id) {
            supportFragmentManager.findFragmentById(R.id.contact_suppport_name_editText_fragment)!!.id -> {
                "Not Empty"
            }
            supportFragmentManager.findFragmentById(R.id.contact_support_email_editText_fragment)!!.id -> {
                "Email"
            }
            else -> { "" }
        }
    }

    /**
     * No field on this screen is a password, so there is no password to return.
     */
    override fun getPassword(): String? { return null}

    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean { return false }

}
