/*
 * Sign-in screen where two UnderlinedEditTextFragment fields supply the email and password.
 * Pressing Done on the password keyboard sends both to Student_Email_Networking. The fragments'
 * callbacks are answered by matching the fragment's id against the two fragments in the layout. A
 * sending_sign_in_request flag blocks a second request until the first callback arrives. On
 * success the student is saved to Realm, location work and an FCM token update start, and
 * HomeActivity replaces the task; error codes show an alert instead.
 */
package com.caldefen.android.plyo.controllers.sign_in

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.firebase.iid.FirebaseInstanceId
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.sign_in.password_reset.RequestPasswordResetActivity
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.networking.student_networking.Student_Email_Networking

import io.realm.Realm

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignInActivity : PlyoActivity(), View.OnClickListener,
    UnderlinedEditTextFragment.UnderlinedEditTextInterface {

    /**
     * The caller is identified by container id: the email fragment gets "Email", the password
     * fragment gets "Password", and any other fragment gets an empty string. The !! requires both
     * fragments to be in the layout, or this throws.
     */
    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {

        val frag_id = fragment.id
        if (frag_id == supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!.id) {
            return "Email"
        }
        if (frag_id == supportFragmentManager.findFragmentById(R.id.password_editText_fragment)!!.id) {
            return "Password"
        }

        return ""
    }

    /**
     * Only the password fragment is marked as a password field; the email fragment and unknown
     * fragments get false.
     */
    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean {
        val frag_id = fragment.id
        if (frag_id == supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!.id) {
            return false
        }
        if (frag_id == supportFragmentManager.findFragmentById(R.id.password_editText_fragment)!!.id) {
            return true
        }

        return false
    }

    /**
     * Only the email field gets a validation type; the password field and any other fragment get
     * an empty string.
     */
    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        val frag_id = fragment.id
        if (frag_id == supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!.id) {
            return "Email"
        }
        return ""
    }

    override fun getPassword(): String? {
        return null
    }

    /**
     * Set when a sign-in call is sent and cleared in both callbacks, so Done presses made while a
     * call is pending are ignored.
     */
    var sending_sign_in_request = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = this

        setContentView(R.layout.activity_sign_in)

        // Both view!! calls need the fragment views to exist already, after setContentView has
        // inflated the layout.
        supportFragmentManager.findFragmentById(R.id.password_editText_fragment)!!.view!!.findViewById<EditText>(R.id.underlined_editText).setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                // Returning false leaves other editor actions to the system; returning true marks
                // Done as handled.
                false
            } else {
                // Both fragments give their EditText the same id, underlined_editText, so each
                // field is looked up inside its own fragment's view.
                val email_fragment = activity.supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!
                val email_editText = email_fragment.view!!.findViewById<EditText>(R.id.underlined_editText)
                val student_email = email_editText.text.toString()

                val password_fragment = activity.supportFragmentManager.findFragmentById(R.id.password_editText_fragment)!!
                val password_editText = password_fragment.view!!.findViewById<EditText>(R.id.underlined_editText)
                val student_password = password_editText.text.toString()

                // The text goes through as typed, with no trimming or empty check here.
                activity.signIntoPlyoAccount(student_email, student_password)

                true
            }
        }

        val back_button = findViewById<ImageView>(R.id.back_imageView)
        back_button.setOnClickListener(this)
    }

    override protected fun onResume() {
        super.onResume()

        // Each time the screen resumes, focus goes to the email field and the soft keyboard is
        // asked to show.
        val fragment = supportFragmentManager.findFragmentById(R.id.email_editText_fragment)!!
        val email_editText = fragment.view!!.findViewById<EditText>(R.id.underlined_editText)
        email_editText.requestFocus()

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    //----------------------------------
    // MARK: - IBActions
    //----------------------------------

    fun didTapForgotPassword(v: View) {
        val intent = Intent(this, RequestPasswordResetActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onClick(v: View?) {

        // Only the back image is registered with this listener. finish plus the reversed slide
        // makes the screen leave to the right.
        if (v?.id == R.id.back_imageView) {
            finish()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }

    //----------------------------------
    // MARK: - Networking
    //----------------------------------

    fun signIntoPlyoAccount(email: String, password: String) {
        // Drops the call while an earlier request is still in flight.
        if (sending_sign_in_request) {
            return
        }
        sending_sign_in_request = true
        val network_email = Student_Email_Networking(email)
        val activity_context = this

        // The email goes both to the Student_Email_Networking constructor and, with the password,
        // as an argument to this call.
        network_email.signInPlyoUser(object : Callback<Student> {
            override fun onFailure(call: Call<Student>?, t: Throwable?) {
                activity_context.showAlertDialog("Whoops!", "There was an error signing in to your Plyo account.")
                activity_context.sending_sign_in_request = false
            }

            override fun onResponse(call: Call<Student>?, response: Response<Student>?) {
                if (response?.isSuccessful == true) {
                }
                activity_context.sending_sign_in_request = false
                // Checked in order: 404 is reported as no account for the email, and 401 as a
                // wrong password.
                if (response!!.code() == 404) {
                    activity_context.showAlertDialog("Whoops!", "Unable to find Plyo account with the provided email.")
                    return
                }
                if (response.code() == 401) {
                    activity_context.showAlertDialog("Whoops!", "Incorrect password. Please try again.")
                    return
                }
                // Any other error has no student in it, so it gets the failure alert.
                if (!response.isSuccessful) {
                    activity_context.showAlertDialog("Whoops!", "There was an error signing in to your Plyo account.")
                    return
                }

                // Reached only with a successful response. The !! below requires the body to be
                // present.
                val student = response.body()
                // A Realm instance is opened only to store the student and is closed right after.
                val realm = Realm.getDefaultInstance()
                Student.student_model.addStudent(realm, student!!)
                realm.close()

                CaldeFen.mCaldeFen.location_manager.requestLocationForNearbyMerchants()

                val get_fcm_token_task = FirebaseInstanceId.getInstance().getInstanceId()
                // The token arrives asynchronously, possibly after HomeActivity starts. A failed
                // task or a null token leaves the stored student unchanged.
                get_fcm_token_task.addOnCompleteListener { task ->
                    val fcm_token = if (task.isSuccessful) task.result?.token else null

                    if (fcm_token != null) {
                        val student = Student.getStudentFromRealm()
                        student?.updateFCMToken(fcm_token)
                    }
                }

                val start_home_activity_intent = Intent(activity_context, HomeActivity::class.java)
                // CLEAR_TASK with NEW_TASK removes every screen in the current task, this one
                // included, so Back from HomeActivity cannot return to sign-in.
                start_home_activity_intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                // Runs on the main thread in this order: open HomeActivity, register geofences,
                // then maybe start a session based on location.
                activity_context.runOnUiThread {
                    activity_context.startActivity(start_home_activity_intent)
                    CaldeFen.mCaldeFen.location_manager.registerGeofences()
                    Session.startSessionIfNecessaryBasedOnLocation()
                }
            }
        }, email, password)
    }
}
