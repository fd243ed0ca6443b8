/*
 * Collects and checks a new password as the last sign-up step, then creates the student account.
 * The email and verification code arrive as intent extras. The two password fields live in
 * UnderlinedEditTextFragment instances, and the activity answers their callbacks by matching each
 * fragment's id against the fragments at the two layout slots. Pressing Done on the confirm field
 * checks length and equality and then sends the create request. A successful reply is saved to
 * Realm and replaces the task with AgeActivity, while sending_create_student_request blocks
 * duplicate requests.
 */
package com.caldefen.android.plyo.controllers.sign_in.sign_up

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment.UnderlinedEditTextInterface
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.AgeActivity
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.student_networking.Student_Create_Account_Networking

import io.realm.Realm

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreatePasswordActivity : MenuInterfaceActivity(), UnderlinedEditTextInterface {

    /**
     * Set to true just before the request is sent and reset only on failure, so after a success
     * further Done presses do nothing while the next screen opens.
     */
    var sending_create_student_request = false

    private var email = ""
    private var verification_code = ""

    override fun getPassword(): String {
        // The EditText is found inside the fragment's view, so that view must already exist; the
        // !! throws if the fragment or field is missing.
        val password_field: EditText = this.supportFragmentManager.findFragmentById(R.id.password_editText_fragment)?.requireView()?.findViewById(
            R.id.underlined_editText)!!
        return password_field.text.toString()
    }

    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        val fragmentId = fragment.id
        val passwordFragmentId = this.supportFragmentManager.findFragmentById(R.id.password_editText_fragment)?.id
        val confirmPasswordFragmentId = this.supportFragmentManager.findFragmentById(R.id.confirm_password_editText_fragment)?.id

        // A fragment at neither slot gets an empty string, for example 7 matching neither id gives
        // "".
        return when (fragmentId) {
            passwordFragmentId -> "Password"
            confirmPasswordFragmentId -> "Confirm Password"
            else -> ""
        }
    }

    /**
     * Both fields mask their input, whichever fragment asks.
     */
    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean = true

    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        val fragmentId = fragment.id

        val passwordFragmentId = this.supportFragmentManager.findFragmentById(R.id.password_editText_fragment)?.id
        val confirmPasswordFragmentId = this.supportFragmentManager.findFragmentById(R.id.confirm_password_editText_fragment)?.id

        return when (fragmentId) {
            passwordFragmentId -> "Create password"
            confirmPasswordFragmentId -> "Confirm password"
            else -> ""
        }
    }

    /**
     * Title passed to the MenuInterfaceActivity base.
     */
    override fun getMenuTitle(): String = "Create a Password"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_password)

        // Both extras are required, and the activity closes before reading them if either is
        // absent, so the casts below never see a missing key.
        if (!this.intent.hasExtra("email") || !this.intent.hasExtra("verification_code")) {
            this.finish()
            return
        }

        // The cast throws if the extra was stored as something other than a String.
        this.email = this.intent.extras!!.getSerializable("email") as String
        this.verification_code = this.intent.extras!!.getSerializable("verification_code") as String

        val confirm_password_field: EditText = this.supportFragmentManager.findFragmentById(R.id.confirm_password_editText_fragment)?.requireView()?.findViewById(R.id.underlined_editText)!!

        confirm_password_field.setOnEditorActionListener { textView, actionId, event ->

            val done = if(actionId == EditorInfo.IME_ACTION_DONE) {

                // While a request is in flight the press is ignored but still consumed, because
                // the branch falls through to true.
                if (!this.sending_create_student_request) {

                    val password_field: EditText = this.supportFragmentManager.findFragmentById(R.id.password_editText_fragment)?.requireView()?.findViewById(R.id.underlined_editText)!!
                    // An empty password field shows no alert and sends nothing.
                    if (password_field.text.isNotEmpty()) {
                        // A five-character password such as "abc12" fails here, while six
                        // characters pass.
                        if (password_field.text.length < 6) {
                            this.showAlertDialog("Whoops!", "Password must be at least 6 characters.")
                            this.supportFragmentManager.findFragmentById(R.id.confirm_password_editText_fragment)?.requireView()?.findViewById<EditText>(R.id.underlined_editText)?.requestFocus()
                            // Focus is requested on the confirm field and then on the password
                            // field, so it ends on the password field for re-entry.
                            this.supportFragmentManager.findFragmentById(R.id.password_editText_fragment)?.requireView()?.findViewById<EditText>(R.id.underlined_editText)?.requestFocus()

                        } else {

                            val password = password_field.text.toString()
                            val second_password_field: EditText = this.supportFragmentManager.findFragmentById(R.id.confirm_password_editText_fragment)?.requireView()?.findViewById(R.id.underlined_editText)!!
                            val second_password = second_password_field.text.toString()
                            // The comparison is exact and case-sensitive, so "Secret1" and
                            // "secret1" do not match.
                            if (password != second_password) {
                                this.showAlertDialog("Whoops!", "The entered passwords don't match.")
                            } else {
                                // The flag is raised before the asynchronous call so that a second
                                // Done press cannot start another request.
                                this.sending_create_student_request = true
                                val activity = this
                                // The request carries the email, the verification code and the
                                // text of the first password field.
                                Student_Create_Account_Networking(this.email).createStudent(
                                    object : Callback<Student> {
                                        override fun onFailure(call: Call<Student>, t: Throwable) {
                                            activity.showAlertDialog("Whoops!", "There was an error setting your password.")
                                            // Clearing the flag lets the user press Done again to
                                            // retry.
                                            activity.sending_create_student_request = false
                                        }

                                        override fun onResponse(call: Call<Student>, response: Response<Student>) {
                                            // A reply without a parsed body is handled like a
                                            // network failure, since Retrofit leaves body() null
                                            // on non-2xx responses.
                                            if (response.body() == null)  {
                                                activity.showAlertDialog("Whoops!", "There was an error setting your password.")
                                                activity.sending_create_student_request = false
                                            } else {

                                                // The default Realm is opened only for this save and
                                                // closed right after it.
                                                val realm: Realm = Realm.getDefaultInstance()
                                                val student: Student = response.body()!!
                                                Student.student_model.addStudent(realm, student)
                                                realm.close()

                                                val intent = Intent(activity, AgeActivity::class.java)
                                                // NEW_TASK together with CLEAR_TASK removes the
                                                // sign-up screens, so Back cannot return to them.
                                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                // Starting the activity and its slide animation is
                                                // posted to the UI thread.
                                                activity.runOnUiThread {
                                                    activity.startActivity(intent)
                                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                                                }
                                            }
                                        }
                                    }, this.email, this.verification_code, password_field.text.toString())
                            }
                        }
                    }
                }
                // Done is always reported as handled, and any other editor action returns false so
                // the system's default handling applies.
                true
            } else false
            done
        }
    }

    override fun onResume() {
        super.onResume()

        // Each time the screen resumes, focus returns to the first password field and the keyboard
        // is asked to show.
        val password_field: EditText = this.supportFragmentManager.findFragmentById(R.id.password_editText_fragment)?.requireView()?.findViewById(R.id.underlined_editText)!!
        password_field.requestFocus()
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }
}
