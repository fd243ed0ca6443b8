/*
 * Runs the code-entry step of a password reset. It shows the email address, lets the user ask for
 * a new code or open support through clickable phrases in a help text, and submits the typed code
 * when the keyboard's done action fires. Two boolean flags stop a second request of the same kind
 * while one is in flight, and each callback branch that stays on this screen clears its flag. A
 * successful check passes the email and code to the completion screen and closes this one. The
 * code field is an embedded fragment, and this activity answers that fragment's questions about
 * its placeholder and input type.
 */
package com.caldefen.android.plyo.controllers.sign_in.password_reset

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.setClickable
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.controllers.sign_in.support.ContactSupportActivity
import com.caldefen.android.plyo.networking.student_networking.Student_Email_Networking

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Besides being a menu screen, this class feeds the underlined text field fragment that its layout
 * declares.
 */
class VerifyPasswordResetActivity : MenuInterfaceActivity(), UnderlinedEditTextFragment.UnderlinedEditTextInterface {

    /**
     * Filled from the launching intent in onCreate before any request can be sent.
     */
    var email = ""

    // true when sending check to api
    var sending_password_reset_check = false
    /**
     * Guards the resend request in the same way the flag above guards the code check.
     */
    var sending_password_reset_request = false

    override fun getMenuTitle(): String {
        return "Reset Password"
    }

    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean {
        return false
    }

    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        // Compares fragment ids so only the reset code field gets a placeholder and any other
        // fragment gets an empty one. The !! throws if the layout has no such fragment.
        if (fragment.id == this.supportFragmentManager.findFragmentById(R.id.reset_code_editText_fragment)!!.id) {
            return "Enter code"
        }
        return ""
    }

    override fun getPassword(): String? {
        return null
    }

    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        return ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_password_reset)

        // Without an "email" extra there is nothing to show or send, so the screen closes at once
        // and all setup below is skipped.
        if (!intent.hasExtra("email")) {
            finish()
            return
        }
        // The cast throws if the extra is present but is not a String.
        email = intent.extras!!.getSerializable("email") as String

        val email_textView = findViewById<TextView>(R.id.verify_password_reset_email_textview)
        email_textView.text = email + "."

        val help_text = findViewById<TextView>(R.id.verify_password_reset_help_textview)
        // A transparent highlight stops a tapped phrase from flashing a coloured box.
        help_text.highlightColor = Color.TRANSPARENT

        // send request for password reset
        help_text.setClickable("resend the email", {

            // The flag is set before the call starts, so a quick second tap returns here instead
            // of sending another request.
            if (sending_password_reset_request) return@setClickable
            sending_password_reset_request = true

            Student_Email_Networking(email).createPlyoUserPasswordReset(object : Callback<Void> {

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    response.isSuccessful
                    // A 404 or any other error status is reported as a failure. Only a successful
                    // response tells the user a new code was sent.
                    when {
                        !response.isSuccessful -> {
                            showAlertDialog("Whoops!", "Failed to request password reset.")
                            sending_password_reset_request = false
                        }
                        else -> {
                            showAlertDialog("Resend Email", "A new code has been sent to your email.")
                            sending_password_reset_request = false
                        }
                    }
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    showAlertDialog("Whoops!", "Failed to request password reset.")
                    sending_password_reset_request = false
                }
            }, email)
        })

        // Uses the same slide animation as the forward move to the completion screen.
        help_text.setClickable("contact support.", {
            val intent = Intent(this, ContactSupportActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        })

        // Reaching into the fragment's view requires that view to exist by this point, or the !!
        // throws.
        val reset_code_editText = this.supportFragmentManager.findFragmentById(R.id.reset_code_editText_fragment)!!.view!!.findViewById<EditText>(R.id.underlined_editText)
        reset_code_editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {

            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                // Only the done action is handled. Other actions return false, so the keyboard's
                // default behaviour still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    val reset_code_editText = this@VerifyPasswordResetActivity.supportFragmentManager.findFragmentById(R.id.reset_code_editText_fragment)!!.view!!.findViewById<EditText>(R.id.underlined_editText)

                    // An empty field, or a check already in flight, leads to the else branch and
                    // returns false.
                    if (reset_code_editText.text.length > 0 && !sending_password_reset_check) {
                        sending_password_reset_check = true

                        // The text is read once and captured, so the code that is sent matches the
                        // code later forwarded to the next screen.
                        val reset_code = this@VerifyPasswordResetActivity.supportFragmentManager.findFragmentById(R.id.reset_code_editText_fragment)!!.view!!.findViewById<EditText>(R.id.underlined_editText).text.toString()
                        // Inside the anonymous listener, `this` is the listener, so the activity
                        // is captured here to build the intent.
                        val activity = this@VerifyPasswordResetActivity

                        Student_Email_Networking(email).verifyPlyoUserPasswordReset(object : Callback<Void> {

                            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                                response.isSuccessful
                                // A 404 counts as a wrong or expired code, any other error status
                                // as a failed check, and a successful response moves on. The
                                // in-flight flag is not cleared on that path because finish()
                                // closes this screen.
                                when {
                                    // 404 is tested before the general failure case because a 404
                                    // is also unsuccessful. In the reverse order, a 404 would show
                                    // "Failed to verify code." instead.
                                    response.code() == 404 -> {
                                        showAlertDialog("Whoops!", "The code you entered is incorrect or expired. Please try again.")
                                        sending_password_reset_check = false
                                    }
                                    !response.isSuccessful -> {
                                        showAlertDialog("Whoops!", "Failed to verify code.")
                                        sending_password_reset_check = false
                                    }
                                    else -> {
                                        val intent = Intent(activity, CompletePasswordResetActivity::class.java)
                                        // The next screen receives the verified code together with
                                        // the email it belongs to.
                                        intent.putExtra("email", email)
                                        intent.putExtra("reset_code", reset_code)
                                        startActivity(intent)
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                                        finish()
                                    }
                                }
                            }

                            override fun onFailure(call: Call<Void>, t: Throwable) {
                                showAlertDialog("Whoops!", "Failed to verify code.")
                                sending_password_reset_check = false
                            }
                        }, email, reset_code)

                        // Returning true tells the system the done action was consumed.
                        handled = true
                    } else {
                        handled = false
                    }
                }
                return handled
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // onResume runs each time the screen returns to the foreground, so the code field gets
        // focus again every time.
        val editText = this.supportFragmentManager.findFragmentById(R.id.reset_code_editText_fragment)!!.view!!.findViewById<EditText>(R.id.underlined_editText)
        editText.requestFocus()

        // Asks for the soft keyboard to be shown along with the focused field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }
}
