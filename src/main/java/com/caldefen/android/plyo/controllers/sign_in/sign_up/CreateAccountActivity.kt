/*
 * Sign-up screen that collects a first name, last name and email in three underlined edit-text
 * fragments and submits them to create a provisional student account. onCreate sets up the fields'
 * input types and keyboard Done handlers. Done on the first name moves focus to the last name.
 * Done on the email field checks both names, sets an in-flight flag, sends the request, and on
 * success opens the verify screen with the entered values. The fragments ask this activity for
 * each field's placeholder and validation type through interface callbacks, which tell the fields
 * apart by comparing fragment ids.
 */
package com.caldefen.android.plyo.controllers.sign_in.sign_up

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.controllers.sign_in.SignInActivity
import com.caldefen.android.plyo.networking.student_networking.Student_Create_Account_Networking

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateAccountActivity : MenuInterfaceActivity(), UnderlinedEditTextFragment.UnderlinedEditTextInterface {

    /**
     * True from the moment a create-account request is sent until its onFailure or onResponse
     * runs; while true, further Done presses on the email field are consumed and ignored, so only
     * one request is ever in flight.
     */
    var sending_create_account_request = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)

        // Kept because inside the anonymous Callback object below, `this` refers to the callback
        // rather than the activity.
        val activity = this

        // Every fragment's inner EditText has the same id, underlined_editText, so the fragment
        // must be found by its container id first to reach the right field; both name fields
        // capitalise the first letter of each sentence.
        supportFragmentManager.findFragmentById(R.id.first_name_editText_fragment)!!.requireView()
            .findViewById<EditText>(R.id.underlined_editText).inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES

        supportFragmentManager.findFragmentById(R.id.last_name_editText_fragment)!!.requireView()
            .findViewById<EditText>(R.id.underlined_editText).inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES

        // Returning true marks the Done action as handled after focus moves to the last name; any
        // other action id returns false so the default handling applies.
        supportFragmentManager.findFragmentById(R.id.first_name_editText_fragment)!!.requireView()
            .findViewById<EditText>(R.id.underlined_editText).setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, keyEvent ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    supportFragmentManager.findFragmentById(R.id.first_name_editText_fragment)!!.requireView()
                        .findViewById<EditText>(R.id.underlined_editText) .clearFocus()
                    supportFragmentManager.findFragmentById(R.id.last_name_editText_fragment)!!.requireView()
                        .findViewById<EditText>(R.id.underlined_editText) .requestFocus()
                    return@OnEditorActionListener true}
                return@OnEditorActionListener false })

        supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!.requireView()
            .findViewById<EditText>(R.id.underlined_editText).setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // A request is already pending, so this press is swallowed rather than sending
                    // a duplicate account request.
                    if (this.sending_create_account_request) {
                        return@OnEditorActionListener true
                    }
                    // Names are checked in order, first then last; the first empty one gets the
                    // alert, and focus moves from email to that field so the user lands where
                    // input is missing.
                    if (supportFragmentManager.findFragmentById(R.id.first_name_editText_fragment)!!.requireView()
                            .findViewById<EditText>(R.id.underlined_editText).text.length == 0){
                        this.showAlertDialog("Whoops!", "All fields are required.")
                        supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!.requireView()
                            .findViewById<EditText>(R.id.underlined_editText) .clearFocus()
                        supportFragmentManager.findFragmentById(R.id.first_name_editText_fragment)!!.requireView()
                            .findViewById<EditText>(R.id.underlined_editText) .requestFocus()
                        return@OnEditorActionListener true}
                    if (supportFragmentManager.findFragmentById(R.id.last_name_editText_fragment)!!.requireView()
                            .findViewById<EditText>(R.id.underlined_editText).text.length == 0){
                        this.showAlertDialog("Whoops!", "All fields are required.")
                        supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!.requireView()
                            .findViewById<EditText>(R.id.underlined_editText) .clearFocus()
                        supportFragmentManager.findFragmentById(R.id.last_name_editText_fragment)!!.requireView()
                            .findViewById<EditText>(R.id.underlined_editText) .requestFocus()
                        return@OnEditorActionListener true}
                    // Set before the call is made so that a Done press during the network round
                    // trip stops at the guard above.
                    this.sending_create_account_request= true
                    // All three values are captured here, at submit time, and the success branch
                    // uses these copies rather than rereading the fields.
                    val email = supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!.requireView()
                        .findViewById<EditText>(R.id.underlined_editText).text.toString()
                    val first_name =  supportFragmentManager.findFragmentById(R.id.first_name_editText_fragment)!!.requireView()
                        .findViewById<EditText>(R.id.underlined_editText).text.toString()
                    val last_name =  supportFragmentManager.findFragmentById(R.id.last_name_editText_fragment)!!.requireView()
                        .findViewById<EditText>(R.id.underlined_editText).text.toString()
                    Student_Create_Account_Networking(email).createProvisionalAccount(object : Callback<Void> {
                        override fun onFailure(call: Call<Void>, t: Throwable) {
                            activity.showAlertDialog("Whoops!", "Failed to create account.")
                            activity.sending_create_account_request = false
                        }
                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                            if (response.isSuccessful) { }
                            // Reset before branching so that every response, success or error,
                            // re-enables submission.
                            activity.sending_create_account_request = false
                            // 409 means the email already has an account and any other error status
                            // failed; a successful response continues to the verify screen.
                            if (response.code() == 409){
                                activity.showAlertDialog("Whoops!", "There is already a Plyo account with this email address.")
                            } else if (!response.isSuccessful) {
                                activity.showAlertDialog("Whoops!", "Failed to create account.")
                            } else{
                                val intent = Intent(activity, VerifyAccountActivity::class.java)
                                intent.putExtra("email", email)
                                intent.putExtra("first_name", first_name)
                                intent.putExtra("last_name", last_name)
                                // The launch and transition are posted to the UI thread;
                                // overridePendingTransition follows startActivity so the slide
                                // animation applies to this launch.
                                activity.runOnUiThread { activity.startActivity(intent)
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)}
                            }
                        }
                    }, first_name, last_name, email)
                    return@OnEditorActionListener true
                }
                return@OnEditorActionListener false
            })
    }

    /**
     * On every resume, including a return from the verify or sign-in screen, focus goes back to
     * the first name field and the soft keyboard is requested visible.
     */
    override fun onResume() {
        super.onResume()
        supportFragmentManager.findFragmentById(R.id.first_name_editText_fragment)!!.requireView()
            .findViewById<EditText>(R.id.underlined_editText) .requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

    }




    override fun getMenuTitle(): String {
        return "Create Your Account"
    }
    /**
     * No field on this screen holds a password, so no password value is supplied.
     */
    override fun getPassword(): String? {
        return null
    }
    /**
     * Matches the asking fragment by comparing its id with the id of each fragment found by
     * container id; for example, the fragment in last_name_editText_fragment gets "Last name", and
     * an unmatched fragment gets an empty string.
     */
    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        val the_id = fragment.id
        if (the_id == supportFragmentManager.findFragmentById(R.id.first_name_editText_fragment)!!.id){
            return "First name"
        }
        else if (the_id == supportFragmentManager.findFragmentById(R.id.last_name_editText_fragment)!!.id){
            return "Last name"
        }
        else if (the_id == supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!.id) {
            return "Email"
        }
        return ""
    }
    /**
     * Uses the same id matching as getPlaceholder: both name fields get "Not Empty", the email
     * field gets "Email", and an unmatched fragment gets an empty string.
     */
    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        val the_id = fragment.id
        if (the_id == supportFragmentManager.findFragmentById(R.id.first_name_editText_fragment)!!.id){
            return "Not Empty"
        }
        else if (the_id == supportFragmentManager.findFragmentById(R.id.last_name_editText_fragment)!!.id){
            return "Not Empty"
        }
        else if (the_id == supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!.id) {
            return "Email"
        }
        return ""
    }
    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean {
        return false
    }

    /**
     * Opens the sign-in screen with the same slide transition used for the verify screen; this
     * activity is not finished, so it stays on the back stack.
     */
    fun didTapSignIn(v: View){
        val intent = Intent(this, SignInActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
