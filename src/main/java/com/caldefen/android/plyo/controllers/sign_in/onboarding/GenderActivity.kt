package com.caldefen.android.plyo.controllers.sign_in.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.parser_classes.Gender
import com.caldefen.android.plyo.networking.student_networking.Student_Networking
import com.caldefen.android.plyo.showKeyboard
import io.realm.Realm
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Onboarding step for gender: female, male, or free text. On success it opens OnboardingActivity
 * with "presented" set, and saves the gender with onboarding_stage "permissions".
 */
class GenderActivity : MenuInterfaceActivity(),
    UnderlinedEditTextFragment.UnderlinedEditTextInterface {

    // detects whether the app is in the middle of another request
    var sending_update_gender_request = false

    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        return "Specify another"
    }

    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        return "Not Empty"
    }

    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean {
        return false
    }

    override fun getPassword(): String? {
        return null
    }

    override fun getMenuTitle(): String {
        return "What's your gender?"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gender)

        // hide the "specify another" fragment until it's asked for
        val specify_gender_editText_fragment: Fragment? = supportFragmentManager?.findFragmentById(R.id.specify_gender_editText_fragment)
        // This stays hidden until onSpecifyAnotherClicked shows it.
        specify_gender_editText_fragment?.view?.visibility = View.GONE

        // submit the typed gender when the keyboard's done action is pressed
        val specify_gender_editText: EditText? = supportFragmentManager?.findFragmentById(R.id.specify_gender_editText_fragment)?.view?.findViewById<EditText>(R.id.underlined_editText)
        specify_gender_editText?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val specify_gender_editText: EditText? = supportFragmentManager?.findFragmentById(R.id.specify_gender_editText_fragment)?.view?.findViewById<EditText>(R.id.underlined_editText)
                    // Empty text isn't submitted. Returning false leaves the done action to its
                    // default handling.
                    if (specify_gender_editText!!.text.isNotEmpty()) {
                        // send the typed gender
                        val underlinedEditTextFragment: Fragment? = supportFragmentManager?.findFragmentById(R.id.specify_gender_editText_fragment)
                        val view: EditText? = underlinedEditTextFragment?.view?.findViewById(R.id.underlined_editText)
                        // The text is sent exactly as typed, with no trimming.
                        updateStudentGender(view?.text.toString())
                        return true
                    }
                }
                return false
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // unhighlight the buttons each time in case we return to the current view from a later one
        findViewById<Button>(R.id.female_button).background = ContextCompat.getDrawable(this, R.drawable.rounded_26dp_placeholder_grey)
        findViewById<Button>(R.id.male_button).background = ContextCompat.getDrawable(this, R.drawable.rounded_26dp_placeholder_grey)
    }

    fun onFemaleClicked(v: View) {
        // highlight the female button and fill the gender out as female
        findViewById<Button>(R.id.female_button).background = ContextCompat.getDrawable(this, R.drawable.rounded_26dp_blue)
        updateStudentGender("female")
    }

    fun onMaleClicked(v: View) {
        // highlight the male button and fill the gender out as male
        findViewById<Button>(R.id.male_button).background = ContextCompat.getDrawable(this, R.drawable.rounded_26dp_blue)
        updateStudentGender("male")
    }

    fun onSpecifyAnotherClicked(v: View) {
        // highlight the specify another button
        findViewById<Button>(R.id.specify_another_button).background = ContextCompat.getDrawable(this, R.drawable.rounded_26dp_blue)

        // swap out display items
        supportFragmentManager?.findFragmentById(R.id.specify_gender_editText_fragment)?.view?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.explainer_textview).visibility = View.GONE
        // The field is made visible first because a GONE view can't take focus for the keyboard.
        showKeyboard(supportFragmentManager?.findFragmentById(R.id.specify_gender_editText_fragment)?.view?.findViewById<EditText>(R.id.underlined_editText)!!)
    }

    /**
     * A tap while a request is in flight is dropped. The flag is set only when a student exists,
     * so without one nothing is sent and taps keep being accepted.
     */
    private fun updateStudentGender(gender: String) {
        // fills out the student's gender as the passed in value in Realm and pushes the update to the server -- on success, go to onboarding

        // make sure there isn't another update request ongoing
        if (sending_update_gender_request) {
            return
        }

        val student: Student? = Student.getStudentFromRealm()
        if (student != null) {
            sending_update_gender_request = true
            val student_networking = Student_Networking(student.plyo_uid)
            student_networking.updateGender(gender, object: Callback<Gender> {
                override fun onResponse(call: Call<Gender>, response: Response<Gender>) {
                    // A null body, as with a non-2xx response, counts as an error. The elvis
                    // return passes the handler's Unit result back out of onResponse.
                    val gender = response?.body() ?: return handleUpdateGenderError()
                    handleUpdateGenderCompleted(gender.gender)
                }

                override fun onFailure(call: Call<Gender>, t: Throwable) {
                    handleUpdateGenderError()
                }
            })
        }
    }

    /**
     * Navigation starts before the Realm write. The saved gender is the server's reply, not the
     * value that was sent.
     */
    private fun handleUpdateGenderCompleted(gender: String) {
        val intent = Intent(this, OnboardingActivity::class.java)
        intent.putExtra("presented", true)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        sending_update_gender_request = false

        val student: Student? = Student.getStudentFromRealm()
        if (student != null) {
            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()
            student.gender = gender
            // This records that onboarding has moved past gender to the permissions stage.
            student.onboarding_stage = "permissions"
            realm.commitTransaction()
            realm.close()
        }
    }

    /**
     * Clearing the flag lets another button or the done action retry.
     */
    private fun handleUpdateGenderError() {
        // method to handle any server errors when attempting to save the student's gender
        showAlertDialog("Whoops!", "Failed to update gender.")
        sending_update_gender_request = false
    }
}
