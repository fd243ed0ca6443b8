/*
 * Screen where a student types a university name and submits it with the keyboard's Done action.
 * The text field lives inside an UnderlinedEditTextFragment, configured through the interface
 * methods below, and is looked up through the fragment manager each time it is needed. A non-empty
 * name is sent along with the stored student's email. The app then moves to the completion screen
 * and records the next onboarding stage.
 */
package com.caldefen.android.plyo.controllers.sign_in.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.request_networking.UniversityRequest_Networking

class RequestUniversityActivity : MenuInterfaceActivity(), UnderlinedEditTextFragment.UnderlinedEditTextInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_university)

        // Both !! assertions throw if the fragment is missing from the layout or has no view yet.
        var university_editText =
            supportFragmentManager.findFragmentById(R.id.university_editText_fragment)!!.view!!.findViewById<EditText>(R.id.underlined_editText)

        university_editText.setOnEditorActionListener { v, actionId, event ->
            var handled = false
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    handled = true
                    university_editText = supportFragmentManager.findFragmentById(
                        R.id.university_editText_fragment
                    )!!.view!!.findViewById<EditText>(R.id.underlined_editText)

                    // Whitespace-only input passes this check, because isEmpty tests the length
                    // alone.
                    if(university_editText.text.isEmpty()){
                        showAlertDialog("Whoops!", "A university is required.")
                    } else {
                        val university = supportFragmentManager.findFragmentById(
                            R.id.university_editText_fragment
                        )!!.view!!.findViewById<EditText>(R.id.underlined_editText).text.toString()
                        createUniversityRequest(university)
                    }
                }
            }
            handled
        }
    }

    override fun onResume() {
        super.onResume()
        val university_editText = supportFragmentManager.findFragmentById(
            R.id.university_editText_fragment
        )!!.view!!.findViewById<EditText>(R.id.underlined_editText)
        university_editText.requestFocus()

        // Asks for the keyboard to open when the screen resumes, together with the focus request
        // above.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun getMenuTitle(): String {
        return "Request a University"
    }

    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        return "University"
    }

    override fun getPassword(): String? {
        return null
    }

    /**
     * These answers configure the hosted fragment: the hint text, a not-empty validation and
     * plain, non-password input.
     */
    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        return "Not Empty"
    }

    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean {
        return false
    }

    private fun createUniversityRequest(university: String){
        val student = Student.getStudentFromRealm()
        // With no stored student, nothing is sent and the screen stays where it is.
        if (student != null){
            val university_request_networking = UniversityRequest_Networking(student.email)
            university_request_networking.createUniversityRequest(university)

            CaldeFen.mCaldeFen.request_sent_code = 4

            // The task is not cleared, so Back from the completion screen returns here.
            val intent = Intent(this, OnboardingCompletionActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            Student.getStudentFromRealm()?.updateStudentOnboardingStage("select activity level")
        }
    }
}
