/*
 * Runs the account verification screen, fed by the email, first name and last name extras from the
 * launching intent. The code field sits inside an UnderlinedEditTextFragment looked up by id, and
 * this activity supplies its placeholder and settings through the fragment's interface. Pressing
 * Done sends the code with verifyProvisionalAccount. On success it forwards the email and code to
 * CreatePasswordActivity and finishes. Two phrases in the help text either ask for the email again
 * through createProvisionalAccount or open ContactSupportActivity, and two flags stop a second
 * request of either kind while one is pending.
 */
package com.caldefen.android.plyo.controllers.sign_in.sign_up

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.setClickable
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.controllers.sign_in.support.ContactSupportActivity
import com.caldefen.android.plyo.networking.student_networking.Student_Create_Account_Networking

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyAccountActivity : MenuInterfaceActivity(), UnderlinedEditTextFragment.UnderlinedEditTextInterface {
    /**
     * Set when a resend request starts and cleared in both callbacks, so taps on the link during a
     * pending request are ignored.
     */
    var sending_resend_email_request = false
    /**
     * Guards the verify request the same way, but it is cleared only on failure paths, because
     * success finishes the activity.
     */
    var sending_verify_account_request = false
    /**
     * These stay empty until onCreate copies the extras, and no request is sent before that.
     */
    private var email: String = ""
    private var first_name: String = ""
    private var last_name: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_account)

        // All three extras are required; if any one is absent, the else branch finishes the screen
        // at once.
        if (intent.hasExtra("email") && intent.hasExtra("first_name") && intent.hasExtra("last_name")) {
            // The extras are read with getSerializable and cast, so each must have been put as a
            // String or the cast throws.
            email = intent.extras!!.getSerializable("email") as String
            first_name = intent.extras!!.getSerializable("first_name") as String
            last_name = intent.extras!!.getSerializable("last_name") as String
            findViewById<TextView>(R.id.verify_account_email_textview).text = "$email."
            // A transparent highlight color keeps a tapped phrase from flashing a colored
            // background.
            findViewById<TextView>(R.id.verify_account_help_textview).highlightColor = Color.TRANSPARENT
            // setClickable is called twice on the same TextView, once for each phrase, each with
            // its own action lambda.
            findViewById<TextView>(R.id.verify_account_help_textview).setClickable(
                "resend the email",
                {
                    if (!sending_resend_email_request && email != null) {
                        // The flag is set before the call, so a second tap made before a callback
                        // arrives does nothing.
                        sending_resend_email_request = true

                        val callback = object : Callback<Void> {
                            // if resends, display dialog saying such
                            override fun onFailure(call: Call<Void>, t: Throwable) {
                                // onFailure means no HTTP response came back, for example a
                                // network error, so the flag must be cleared here as well.
                                showAlertDialog("Whoops!", "Failed to request password reset.")
                                sending_resend_email_request = false
                            }

                            // onResponse also runs for error statuses, so success is judged by
                            // isSuccessful (a 2xx code).
                            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                                if(response.isSuccessful) { }
                                // The flag is cleared before the dialog in every case, so the user
                                // can retry right away.
                                sending_resend_email_request = false
                                // A 404 or any other error status is a failure; only a successful
                                // response shows the sent message.
                                if(!response.isSuccessful) {
                                    showAlertDialog("Whoops!", "Failed to request password reset.")
                                } else {
                                    showAlertDialog("Resend Email", "A new email has been sent to the provided address.")
                                }
                            }
                        }

                        // Resending calls createProvisionalAccount again with the stored names and
                        // email; the email is also passed to the constructor.
                        Student_Create_Account_Networking(email).createProvisionalAccount(callback, first_name, last_name, email)
                    }
                }
            )

            findViewById<TextView>(R.id.verify_account_help_textview).setClickable(
                "contact support.",
                {
                    // This local intent shadows the activity's intent property inside the lambda.
                    val intent = Intent(this, ContactSupportActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                }
            )

            (supportFragmentManager.findFragmentById(R.id.verification_code_editText_fragment)!!).view!!.findViewById<EditText>(R.id.underlined_editText).setOnEditorActionListener { view, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE && !sending_verify_account_request) {
                    // An empty field sends nothing and falls through to return false, leaving the
                    // Done action unconsumed.
                    if ((supportFragmentManager.findFragmentById(R.id.verification_code_editText_fragment)!!).view!!.findViewById<EditText>(R.id.underlined_editText).text.length > 0) {
                        // The code is read into a local so that the same value is sent now and
                        // forwarded later on success.
                        val verification_code: String = (supportFragmentManager.findFragmentById(R.id.verification_code_editText_fragment)!!).view!!.findViewById<EditText>(R.id.underlined_editText).text.toString()
                        // Setting the flag blocks further Done presses until a callback clears it.
                        sending_verify_account_request = true

                        val callback = object : Callback<Void> {
                            override fun onFailure(call: Call<Void>, t: Throwable) {
                                showAlertDialog("Whoops!", "Failed to verify code.")
                                sending_verify_account_request = false
                            }

                            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                                if(response.isSuccessful) { }
                                // A 404 is read as a wrong code and any other error status as a
                                // failed check; a successful response moves on to
                                // CreatePasswordActivity.
                                if(response.code() == 404) {
                                    showAlertDialog("Whoops!", "The code you entered is incorrect. Please try again.")
                                    // Reset only on failures, since on success this screen finishes
                                    // and never sends again.
                                    sending_verify_account_request = false
                                } else if(!response.isSuccessful) {
                                    // Any other non-2xx status, e.g. 500, gets the generic message
                                    // instead of the wrong-code one.
                                    showAlertDialog("Whoops!", "Failed to verify code.")
                                    sending_verify_account_request = false
                                } else {
                                    // this@VerifyAccountActivity is needed because a plain this
                                    // here would refer to the callback object.
                                    val intent = Intent(this@VerifyAccountActivity, CreatePasswordActivity::class.java)
                                    intent.putExtra("email", email)
                                    intent.putExtra("verification_code", verification_code)
                                    startActivity(intent)
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                                    // Finishing removes this screen, so going back from
                                    // CreatePasswordActivity does not return here.
                                    finish()
                                }
                            }
                        }

                        // verify account networking request
                        Student_Create_Account_Networking(email).verifyProvisionalAccount(callback, email, verification_code)

                        // True consumes the Done action once a request has been sent.
                        return@setOnEditorActionListener true
                    }
                    // Reached when the field is empty.
                    return@setOnEditorActionListener false
                }
                // Reached for other IME actions or while a verify request is pending.
                return@setOnEditorActionListener false
            }
        } else {
            finish()
        }
    }

    /**
     * Each time the screen resumes, the code field takes focus and the soft keyboard is asked to
     * show.
     */
    override fun onResume() {
        super.onResume()
        (supportFragmentManager.findFragmentById(R.id.verification_code_editText_fragment)!!).view!!.findViewById<EditText>(R.id.underlined_editText).requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        // Only the fragment whose id matches verification_code_editText_fragment gets "Enter
        // Code"; any other gets an empty string.
        if(fragment.id == (supportFragmentManager.findFragmentById(R.id.verification_code_editText_fragment)!!).id) {
            return "Enter Code"
        }

        return ""
    }

    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        // An empty string for every fragment.
        return ""
    }

    override fun getPassword(): String? {
        // No password is supplied, and isPassword below returns false for every fragment.
        return null
    }

    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean {
        return false
    }

    /**
     * The title string this activity gives to MenuInterfaceActivity.
     */
    override fun getMenuTitle(): String {
        return "Verify Your Account"
    }

}
