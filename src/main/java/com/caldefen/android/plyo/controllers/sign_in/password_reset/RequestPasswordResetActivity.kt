/*
 * Asks the server to start a password reset for an entered email, then moves on to the
 * verification screen. The single email field gets its placeholder and validation type from this
 * activity, and because no password exists here, isPassword is false and getPassword is null.
 * Pressing Done with a non-empty email sends one request, guarded by a flag. A 404 or any other
 * failed status shows an alert and re-enables sending. A success passes the email on to
 * VerifyPasswordResetActivity and closes this screen.
 */
package com.caldefen.android.plyo.controllers.sign_in.password_reset

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.controllers.sign_in.support.ContactSupportActivity
import com.caldefen.android.plyo.networking.student_networking.Student_Email_Networking
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestPasswordResetActivity : MenuInterfaceActivity(), UnderlinedEditTextFragment.UnderlinedEditTextInterface {
    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean {
        return false
    }

    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        // The email fragment is matched by id, and any other fragment gets an empty placeholder.
        return if(fragment.id == supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!.id){
            "Email address"
        } else {
            ""
        }
    }

    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        // Uses the same id match as getPlaceholder, with an empty string for any other fragment.
        return if(fragment.id == supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!.id){
            "Email"
        } else {
            ""
        }
    }

    /**
     * This screen has no password field, so there is nothing to return.
     */
    override fun getPassword(): String? {
        return null
    }

    /**
     * True from the moment a request is sent until it fails; after a success the activity finishes
     * with the flag still set.
     */
    var sending_password_reset_request = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_password_reset)

        val emailFragment = supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!
        val emailEditText = emailFragment.view!!.findViewById<EditText>(R.id.underlined_editText)
        emailEditText.setOnEditorActionListener { v, actionId, _ ->
            var valid_action = false
            // Other IME actions, and Done while a request is pending, return false so the editor
            // handles them normally.
            if (actionId == EditorInfo.IME_ACTION_DONE && !sending_password_reset_request) {
                val emailFragment1 = supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!
                val email1 = emailFragment1.view!!.findViewById<EditText>(R.id.underlined_editText)
                // Only emptiness is checked before sending, and the text goes to the server as
                // typed, without trimming.
                if (email1.text.isNotEmpty()) {
                    // Both are set before the call, so the Done press is consumed and a second
                    // press is ignored while waiting.
                    sending_password_reset_request = true
                    valid_action = true
                    // You are now requesting a pw reset request on the server
                    val emailFragment2 = supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!
                    val email = (emailFragment2.view!!.findViewById<EditText>(R.id.underlined_editText)).text.toString()
                    val local_this = this
                    Student_Email_Networking(email).createPlyoUserPasswordReset(object : Callback<Void> {
                        override fun onFailure(call: Call<Void>, t: Throwable) {
                            local_this.showAlertDialog("Whoops!", "Failed to request password reset.")
                            sending_password_reset_request = false
                        }

                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                            val isSuccessful = response.isSuccessful
                            val responseCode = response.code()
                            // A 404 or any other error status stops the flow here. A successful
                            // response moves on to the verification screen.
                            if(responseCode == 404){
                                // Checked before isSuccessful so that a missing account gets its
                                // own message instead of the generic failure.
                                local_this.showAlertDialog("Whoops!", "Unable to find Plyo account with the provided email.")
                                sending_password_reset_request = false
                                return
                            }
                            // Any other non-2xx status ends up here, and the flag is cleared so
                            // the user can retry.
                            if(!isSuccessful){
                                local_this.showAlertDialog("Whoops!", "Failed to request password reset.")
                                sending_password_reset_request = false
                                return
                            }

                            // Go to next activity
                            val verifyActivityIntent = Intent(local_this, VerifyPasswordResetActivity::class.java)
                            // The next screen receives the email as a String extra under the key
                            // "email".
                            verifyActivityIntent.putExtra("email", email)
                            local_this.startActivity(verifyActivityIntent)
                            local_this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            // Finishing here means Back from the verification screen does not
                            // return to this form.
                            local_this.finish()
                        }
                    }, email)
                }
            }
            valid_action
        }
    }

    /**
     * Each time the screen comes back, the email field takes focus and the keyboard is asked to
     * show.
     */
    override fun onResume() {
        super.onResume()

        // Focus text edit
        val emailFragment = supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!
        val email_editText = emailFragment.view!!.findViewById<EditText>(R.id.underlined_editText)
        email_editText.requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun getMenuTitle(): String {
        return "Reset Password"
    }

    /**
     * Takes a View so it can act as a click handler, and opens support with a slide from the
     * right.
     */
    fun didTapContactSupport(v: View) {
        startActivity(Intent(this, ContactSupportActivity::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
