/*
 * Lets a user who holds an email and reset code set a new password, then signs them in and opens
 * the home screen. The activity feeds both underlined text fields their placeholder and validation
 * type through the fragment interface, and hands the typed password back through getPassword.
 * Pressing Done on the confirm field runs three checks in order: the first field is not empty, it
 * has at least 6 characters, and both fields match. Only then are email, reset code and password
 * sent to the server. A returned student is stored in Realm, its FCM token is refreshed and the
 * task is cleared before HomeActivity starts, while the sending flag blocks a second request until
 * the first one fails.
 */
package com.caldefen.android.plyo.controllers.sign_in.password_reset

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.firebase.iid.FirebaseInstanceId
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.controllers.sign_in.support.ContactSupportActivity
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.student_networking.Student_Email_Networking
import io.realm.Realm
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CompletePasswordResetActivity : MenuInterfaceActivity(), UnderlinedEditTextFragment.UnderlinedEditTextInterface {
    /**
     * Both fields on this screen hold passwords, so every fragment gets true.
     */
    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean {
        return true
    }

    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        // Fragments are matched by comparing their id with the two fragments found in the layout,
        // and any other fragment gets an empty placeholder.
        return if(fragment.id == supportFragmentManager.findFragmentById(R.id.password_editText_fragment)!!.id){
            "Create password"
        } else if(fragment.id == supportFragmentManager.findFragmentById(R.id.confirm_password_editText_fragment)!!.id){
            "Confirm password"
        } else {
            ""
        }
    }

    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        // Uses the same id match as getPlaceholder and returns an empty string for any other
        // fragment.
        return if(fragment.id == supportFragmentManager.findFragmentById(R.id.password_editText_fragment)!!.id){
            "Password"
        } else if(fragment.id == supportFragmentManager.findFragmentById(R.id.confirm_password_editText_fragment)!!.id){
            "Confirm Password"
        } else {
            ""
        }
    }

    /**
     * Always reads the first field, the new password, never the confirm field; the fragment's view
     * must already exist or the !! throws.
     */
    override fun getPassword(): String? {
        return (supportFragmentManager.findFragmentById(R.id.password_editText_fragment)!!
            .view!!.findViewById<EditText>(R.id.underlined_editText)).text.toString()
    }

    /**
     * Set just before the request goes out and cleared only on failure, so Done presses are
     * ignored while waiting and after a success.
     */
    var sending_complete_password_reset = false
    /**
     * This and reset_code are filled from the launching intent in onCreate and stay empty strings
     * only until then.
     */
    var email         = ""
    var reset_code    = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_password_reset)

        // Without both extras there is nothing to send, so the activity closes at once and skips
        // the listener setup.
        if (!intent.hasExtra("email") || !intent.hasExtra("reset_code")) {
            finish()
            return
        }

        // Both extras are read as serializables and cast to String, so an extra put in as another
        // type throws here.
        email      = intent.extras!!.getSerializable("email") as String
        reset_code = intent.extras!!.getSerializable("reset_code") as String

        val confirmPasswordFragment = supportFragmentManager.findFragmentById(R.id.confirm_password_editText_fragment)!!
        val confirmPasswordEditText = confirmPasswordFragment.view!!.findViewById<EditText>(R.id.underlined_editText)
        // Only the confirm field's Done action submits the form; Done in the first field has no
        // handler here.
        confirmPasswordEditText.setOnEditorActionListener { v, actionId, _ ->
            var valid_action = false
            // Other IME actions, and Done while a request is in flight, fall through and return
            // false, so the editor handles them as usual.
            if (actionId == EditorInfo.IME_ACTION_DONE && !sending_complete_password_reset) {
                val field1Fragment = supportFragmentManager.findFragmentById(R.id.password_editText_fragment)!!
                val editText1 = field1Fragment.view!!.findViewById<EditText>(R.id.underlined_editText)
                if (editText1.text.isNotEmpty()) {
                    val passwordFragment = supportFragmentManager.findFragmentById(R.id.password_editText_fragment)!!
                    val passwordEditText = passwordFragment.view!!.findViewById<EditText>(R.id.underlined_editText)
                    // For example, "abc12" has length 5 and gets this alert, while "abc123" has
                    // length 6 and goes on to the match check.
                    if(passwordEditText.text.toString().length < 6) {
                        showAlertDialog("Whoops!", "Password must be at least 6 characters.")
                    } else {
                        val passwordFragment1 = supportFragmentManager.findFragmentById(R.id.password_editText_fragment)!!
                        val passwordEditText1 = passwordFragment1.view!!.findViewById<EditText>(R.id.underlined_editText)
                        val confirmPasswordFragment1 = supportFragmentManager.findFragmentById(R.id.confirm_password_editText_fragment)!!
                        val confirmPasswordEditText1 = confirmPasswordFragment1.view!!.findViewById<EditText>(R.id.underlined_editText)
                        // Exact string equality, so a difference in case or a trailing space
                        // counts as a mismatch.
                        if(passwordEditText1.text.toString() != confirmPasswordEditText1.text.toString()) {
                            showAlertDialog("Whoops!", "The entered passwords don't match.")
                        } else {
                            // Set before the call so that a second Done press while the request is
                            // pending does nothing.
                            sending_complete_password_reset = true
                            // Complete the password reset on the server
                            val passwordFragment2 = supportFragmentManager.findFragmentById(R.id.password_editText_fragment)!!
                            val password = (passwordFragment2
                                .view!!.findViewById<EditText>(R.id.underlined_editText)).text.toString()
                            // Keeps the activity at hand, since inside the anonymous Callback
                            // `this` refers to the callback.
                            val local_this = this
                            Student_Email_Networking(email).completePlyoUserPasswordReset(object : Callback<Student> {
                                override fun onFailure(call: Call<Student>, t: Throwable) {
                                    local_this.showAlertDialog("Whoops!", "There was an error resetting your password.")
                                    sending_complete_password_reset = false
                                }

                                override fun onResponse(call: Call<Student>, response: Response<Student>) {
                                    // Only a non-null body counts as success; a null body shows
                                    // the alert and clears the flag so the user can try again.
                                    if(response.body() != null){
                                        val realm = Realm.getDefaultInstance()
                                        val student = response.body()
                                        // The student is written and the realm closed before the
                                        // token listener runs, and that listener reads the student
                                        // back from Realm.
                                        Student.student_model.addStudent(realm, student!!)
                                        realm.close()
                                        // request location for merchants
                                        CaldeFen.mCaldeFen.location_manager.requestLocationForNearbyMerchants()
                                        // update the student's FCM token
                                        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                                            val token = if (task.isSuccessful) task.result?.token else null
                                            // A failed task or no token means no update. The
                                            // student is not touched.
                                            if(token != null){
                                                // Fetches the stored student again rather than
                                                // reusing the response body; a null result skips the
                                                // token update.
                                                val student = Student.getStudentFromRealm()
                                                student?.updateFCMToken(token)
                                            }
                                        }

                                        val intent = Intent(local_this, HomeActivity::class.java)
                                        // CLEAR_TASK together with NEW_TASK removes the sign-in
                                        // screens, so Back from home does not return to them.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        // Navigation, geofence registration and the session check
                                        // run together on the UI thread.
                                        local_this.runOnUiThread {
                                            // Navigate to home activity
                                            startActivity(intent)
                                            CaldeFen.mCaldeFen.location_manager.registerGeofences()
                                            Session.startSessionIfNecessaryBasedOnLocation()
                                        }
                                    } else {
                                        local_this.showAlertDialog("Whoops!", "There was an error resetting your password.")
                                        sending_complete_password_reset = false
                                    }
                                }
                            }, email, reset_code, password)
                            // True tells the editor the Done action was consumed; it is set only
                            // when a request was actually sent.
                            valid_action = true
                        }
                    }
                }
            }
            valid_action
        }
    }

    /**
     * Each time the screen comes back, the first password field takes focus and the keyboard is
     * asked to show.
     */
    override fun onResume() {
        super.onResume()

        // Focus text edit
        val passwordFragment = supportFragmentManager.findFragmentById(R.id.password_editText_fragment)!!
        val password_editText = passwordFragment.view!!.findViewById<EditText>(R.id.underlined_editText)
        password_editText.requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun getMenuTitle(): String {
        return "Create New Password"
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
