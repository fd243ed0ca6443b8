/*
 * Collects a gym name, city, state and address from four underlined text fields and submits them
 * as a location request when the keyboard's Done action is pressed in the state field. Each
 * field's placeholder and validation type come from this activity through the fragment's interface
 * callbacks, matched by fragment id. Submission goes through GymRequest_Networking for the student
 * stored in Realm. It then sets request_sent_code on the shared CaldeFen instance and either
 * closes this screen or moves on to onboarding, depending on the student's onboarding stage.
 */
package com.caldefen.android.plyo.controllers.profile.my_locations

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.OnboardingCompletionActivity
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.request_networking.GymRequest_Networking

class LocationRequestActivity : MenuInterfaceActivity(), UnderlinedEditTextFragment.UnderlinedEditTextInterface {

    override fun getMenuTitle(): String = "Request a Location"

    override fun getPassword(): String? = null

    /**
     * No field on this screen is treated as a password.
     */
    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location_request)

        val stateFragment = supportFragmentManager.findFragmentById(R.id.state_editText_fragment)
        // Only the state field gets this listener in this file, so validation and submission start
        // from the state field's Done action.
        stateFragment!!.view!!.findViewById<EditText>(R.id.underlined_editText)
            .setOnEditorActionListener(
                TextView.OnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Fields are checked in the order gym, city, state, and the first empty
                        // one stops the check; with both gym and city empty, only the gym message
                        // appears.
                        val gymFragment = supportFragmentManager.findFragmentById(R.id.gym_editText_fragment)
                        val gym =
                            gymFragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).text
                        if (gym.isEmpty()) {
                            showAlertDialog("Whoops!", "Gym is required.")
                            val statefragment =
                                supportFragmentManager.findFragmentById(R.id.state_editText_fragment)
                            // Focus moves from the state field to the empty field so the user can
                            // fill it in, and returning true marks the Done action as handled.
                            statefragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).clearFocus()
                            val gymfragment =
                                supportFragmentManager.findFragmentById(R.id.gym_editText_fragment)
                            gymfragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).requestFocus()
                            return@OnEditorActionListener true
                        }
                        val cityFragment = supportFragmentManager.findFragmentById(R.id.city_editText_fragment)
                        val city =
                            cityFragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).text
                        if (city.isEmpty()) {
                            showAlertDialog("Whoops!", "City is required.")
                            val statefragment =
                                supportFragmentManager.findFragmentById(R.id.state_editText_fragment)
                            statefragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).clearFocus()
                            val cityfragment =
                                supportFragmentManager.findFragmentById(R.id.city_editText_fragment)
                            cityfragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).requestFocus()
                            return@OnEditorActionListener true
                        }
                        val stateFragmentInner = supportFragmentManager.findFragmentById(R.id.state_editText_fragment)
                        val state =
                            stateFragmentInner!!.view!!.findViewById<EditText>(R.id.underlined_editText).text
                        // No focus change is needed here because the empty field is the one that
                        // raised the action.
                        if (state.isEmpty()) {
                            showAlertDialog("Whoops!", "State is required.")
                        } else {
                            // Values are read again as Strings for the request. Address is never
                            // checked, so it may be sent empty.
                            val gymFragment =
                                supportFragmentManager.findFragmentById(R.id.gym_editText_fragment)
                            val gym =
                                gymFragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).text.toString()
                            val cityFragment =
                                supportFragmentManager.findFragmentById(R.id.city_editText_fragment)
                            val city =
                                cityFragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).text.toString()
                            val stateFragment2 =
                                supportFragmentManager.findFragmentById(R.id.state_editText_fragment)
                            val state =
                                stateFragment2!!.view!!.findViewById<EditText>(R.id.underlined_editText).text.toString()
                            val addressFragment =
                                supportFragmentManager.findFragmentById(R.id.address_editText_fragment)
                            val address =
                                addressFragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).text.toString()

                            val statefragment =
                                supportFragmentManager.findFragmentById(R.id.state_editText_fragment)
                            // Focus is cleared from the state field before this screen hands off
                            // to the next one.
                            statefragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).clearFocus()
                            createLocationRequest(gym, city, state, address)
                        }
                        return@OnEditorActionListener true
                    }
                    // Other editor actions return false, so their default handling still runs.
                    false
                }
            )
    }

    override fun onResume() {
        super.onResume()

        // set keyboard to appear on page start
        val gymFragment = supportFragmentManager.findFragmentById(R.id.gym_editText_fragment)
        // Runs on every resume, so the gym field takes focus even when returning from another
        // screen; SOFT_INPUT_STATE_VISIBLE asks the window to show the keyboard.
        gymFragment!!.view!!.findViewById<EditText>(R.id.underlined_editText).requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    private fun createLocationRequest(gym: String, city: String, state: String, address: String) {
        // send the request through the networking layer
        val student = Student.getStudentFromRealm()
        // If Realm holds no student, nothing is sent and the screen stays open without any
        // message.
        if (student != null) {
            // The request is tied to the student's plyo_uid. No result from createGymRequest is
            // checked before navigating away.
            val gymRequest_networking = GymRequest_Networking(student.plyo_uid)
            gymRequest_networking.createGymRequest(gym, city, state, address)

            if (student.onboarding_stage == "completed") {
                // flag that a location request was sent, then go back
                CaldeFen.mCaldeFen.request_sent_code = 6
                // The reversed slide animation matches going back to the previous screen.
                finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            } else {
                // flag that a location request was sent, then continue onboarding
                CaldeFen.mCaldeFen.request_sent_code = 7
                // This activity is not finished in this branch, so it stays on the back stack
                // behind the onboarding screen.
                val NextPage = Intent(this, OnboardingCompletionActivity::class.java)
                startActivity(NextPage)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                // The student is read from Realm again, and its stage is set to "select activity
                // level" after the next screen has been started.
                val student = Student.getStudentFromRealm()
                if (student != null) student.updateStudentOnboardingStage("select activity level")
            }
        }
    }

    /**
     * Each check compares the asking fragment's id with one layout fragment's id, so all four
     * fragments must already be attached or the !! throws. A fragment that matches none gets an
     * empty placeholder.
     */
    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        if (fragment.id == supportFragmentManager.findFragmentById(R.id.gym_editText_fragment)!!.id) return "Gym, Studio, or Rec Center"
        if (fragment.id == supportFragmentManager.findFragmentById(R.id.address_editText_fragment)!!.id) return "Address (optional)"
        if (fragment.id == supportFragmentManager.findFragmentById(R.id.city_editText_fragment)!!.id) return "City"
        if (fragment.id == supportFragmentManager.findFragmentById(R.id.state_editText_fragment)!!.id) return "State"
        return ""
    }

    /**
     * Every one of the four known fields returns "Not Empty"; any other fragment gets an empty
     * string.
     */
    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        if (fragment.id == supportFragmentManager.findFragmentById(R.id.gym_editText_fragment)!!.id) return "Not Empty"
        if (fragment.id == supportFragmentManager.findFragmentById(R.id.address_editText_fragment)!!.id) return "Not Empty"
        if (fragment.id == supportFragmentManager.findFragmentById(R.id.city_editText_fragment)!!.id) return "Not Empty"
        if (fragment.id == supportFragmentManager.findFragmentById(R.id.state_editText_fragment)!!.id) return "Not Empty"
        return ""
    }
}
