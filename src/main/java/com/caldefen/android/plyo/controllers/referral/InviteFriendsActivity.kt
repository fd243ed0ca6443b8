/*
 * Runs the invite-friends screen. It shows the student's own referral code on the share button,
 * lets a new, not-yet-referred student redeem someone else's code, and shares the code through the
 * system chooser. onCreate reads the stored Student from Realm and fetches a code through
 * Referral_Networking when the stored one is empty. It then wires key, focus and layout listeners
 * on the EditText inside referral_code_editText_fragment. Both network callbacks write their
 * results to Realm inside a transaction before updating views, and onResume may schedule a review
 * prompt once each time the shared flag is set.
 */
package com.caldefen.android.plyo.controllers.referral

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.Referral
import com.caldefen.android.plyo.networking.Referral_Networking
import com.caldefen.android.plyo.networking.ReferralCode

import io.realm.Realm

import org.jetbrains.anko.dip

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.Date

/**
 * Hosts the menu from MenuInterfaceActivity and answers the embedded UnderlinedEditTextFragment's
 * questions about its field.
 */
class InviteFriendsActivity : MenuInterfaceActivity(), UnderlinedEditTextFragment.UnderlinedEditTextInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_friends)
        // The screen assumes a Student is already stored; it is read once here for the visibility
        // check and the code display below.
        val student = Student.getStudentFromRealm()!!

        // (?) User has been referred or older than 3 days (259200s). Remove "Invitation Code"
        val secondsSinceCreated = (Date().time - student.date_created.time) / 1000
        // Example: an account created four days ago gives 345600 seconds, which is above 259200,
        // so the prompt and field are hidden even when has_been_referred is false; the listeners
        // below are still attached to the hidden field.
        if (student.has_been_referred || secondsSinceCreated > 259200) {
            var textView = findViewById<TextView>(R.id.textView3)
            textView.visibility = View.INVISIBLE
            supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                    .findViewById<EditText>(R.id.underlined_editText).visibility = View.INVISIBLE
        }

        // ? Align text to center of EditText and capitalize input
        supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                .findViewById<EditText>(R.id.underlined_editText).textAlignment = View.TEXT_ALIGNMENT_CENTER
        // The capital-characters flag only asks the keyboard to offer capitals; the text sent
        // later is whatever the field holds.
        supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                .findViewById<EditText>(R.id.underlined_editText).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        val editText = supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                .findViewById<EditText>(R.id.underlined_editText)

        // Copies the left padding onto the right so the centered text sits midway along the
        // underline, while top and bottom keep their values.
        editText.setPadding(supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView().findViewById<EditText>(R.id.underlined_editText).paddingLeft,
                supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView().findViewById<EditText>(R.id.underlined_editText).paddingTop,
                supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView().findViewById<EditText>(R.id.underlined_editText).paddingLeft,
                supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView().findViewById<EditText>(R.id.underlined_editText).paddingBottom)


        // ? Show referral code from Realm. Request new from backend if Realm's referral_code is empty string.
        if (student.referral_code.isEmpty()) {
            // Looked up now so the callback can set the button's text once a code arrives.
            val shareButton = findViewById<Button>(R.id.share_button)
            val callback = object : Callback<ReferralCode?> {
                override fun onFailure(call: Call<ReferralCode?>?, t: Throwable?) {
                    // On failure the button keeps the text from the layout and only a log entry is
                    // written.
                    Log.e("Retrieve Ref Code","Problem calling Plyo API", t)
                }

                override fun onResponse(call: Call<ReferralCode?>?, response: Response<ReferralCode?>?) {
                    // Only a successful answer carries a code; on any other the button stays as it is.
                    if (response?.isSuccessful != true) return
                    val referral_code = response!!.body()!!.referral_code

                    // The student is read again because the callback runs later; the change is
                    // made inside a transaction on a fresh default Realm instance, which is closed
                    // right after.
                    val newStudent = Student.getStudentFromRealm()
                    newStudent?.run {
                        val updateRealm = Realm.getDefaultInstance()
                        updateRealm.beginTransaction()
                        this.referral_code = referral_code
                        updateRealm.commitTransaction()
                        updateRealm.close()
                        // Reloads the home screen only after the commit, so it reads the new code.
                        CaldeFen.mCaldeFen.reloadHomeActivity()

                        // Shows the stored value, which is the code just written.
                        shareButton?.text = this.referral_code
                    }
                }
            }

            val referralHandler = Referral_Networking(student.plyo_uid)
            // The student goes along with the callback; the button changes only when onResponse
            // gets a successful answer.
            referralHandler.retrieveReferralCode(callback, student)
        } else {
            val shareButton = findViewById<Button>(R.id.share_button)
            // A stored code is shown directly, with no network call.
            shareButton.text = student.referral_code
        }


        // The keyboard's Send key reaches the listener below as an Enter key, which its Done key does not
        supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                .findViewById<EditText>(R.id.underlined_editText).imeOptions = EditorInfo.IME_ACTION_SEND

        // ? Listen for referral_code input and create referral on enter when number of characters >= 3
        supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                .findViewById<EditText>(R.id.underlined_editText).setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Only key-down is handled, so one Enter press sends one request rather than one
                // for down and one for up.
                if (event!!.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_ENTER -> {
                            val referralEditText = supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                                    .findViewById<EditText>(R.id.underlined_editText)
                            // Example: "AB" falls through with no request and no message; "ABC" or
                            // anything longer is sent exactly as typed.
                            if (referralEditText.text.length >= 3) {
                                // ? createReferral and report the result
                                val callback = object : Callback<Referral?> {
                                    override fun onFailure(call: Call<Referral?>?, t: Throwable?) {
                                        Log.e("Create Referral","Problem calling Plyo API", t)
                                        showAlertDialog("Whoops!", "Failed to complete referral.")
                                    }

                                    override fun onResponse(call: Call<Referral?>?, response: Response<Referral?>?) {
                                        val referrerName = response?.body()?.referrer_name
                                        // Success is judged by a non-empty referrer_name in the
                                        // body, not by HTTP status; a successful body without that
                                        // name has no error body and ends in the generic alert of
                                        // the last branch.
                                        if (referrerName != null && referrerName.isNotEmpty()) {
                                            val updateRealm = Realm.getDefaultInstance()
                                            val newStudent = Student.getStudentFromRealm()!!
                                            updateRealm.beginTransaction()
                                            // Grants the 50 points named in the alert and sets
                                            // has_been_referred, so the check in onCreate hides
                                            // the field on later visits.
                                            newStudent.points += 50
                                            newStudent.has_been_referred = true
                                            updateRealm.commitTransaction()
                                            updateRealm.close()

                                            // Hides the prompt and field at once, matching what
                                            // onCreate does for an already referred student.
                                            this@InviteFriendsActivity.run {
                                                val textView = findViewById<TextView>(R.id.textView3)
                                                textView.visibility = View.INVISIBLE
                                                this@InviteFriendsActivity.supportFragmentManager
                                                        .findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                                                        .findViewById<EditText>(R.id.underlined_editText).visibility = View.INVISIBLE
                                                showAlertDialog("You've Been Invited!", "You just earned 50 points from ${referrerName}. Earn even more by sharing your referral code!")
                                            }
                                        } else if (response?.errorBody() != null) {
                                            // string() reads the error body; only text containing
                                            // "Invalid referral code" gets the specific message,
                                            // and any other error body gets the generic one.
                                            val errorString = response!!.errorBody()!!.string()
                                            if (errorString.contains("Invalid referral code")) {
                                                showAlertDialog("Whoops!", "Please enter a valid referral code.")
                                            } else {
                                                showAlertDialog("Whoops!", "Failed to complete referral.")
                                            }
                                        } else {
                                            showAlertDialog("Whoops!", "Failed to complete referral.")
                                        }
                                    }
                                }

                                // A fresh student is read for the uid and passed with the request,
                                // and the code sent is the field's current text.
                                val updateStudent = Student.getStudentFromRealm()!!
                                val referralHandler = Referral_Networking(updateStudent.plyo_uid)
                                referralHandler.createReferral(callback, supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                                        .findViewById<EditText>(R.id.underlined_editText).text.toString(), updateStudent)
                            }
                            // Returning false leaves the Enter event unconsumed, so the field's
                            // default key handling still runs.
                            return false
                        }
                        else -> return false
                    }
                }
                return false
            }
        })


        // ? Layout logic
        val focusedLayout  = ConstraintSet()
        val unfocusedLayout = ConstraintSet()

        // Both sets are cloned from the inflated layout before any edits, so unfocusedLayout keeps
        // the original positions to restore when focus is lost.
        unfocusedLayout.clone(findViewById<ConstraintLayout>(R.id.invite_friends_constraintLayout))
        focusedLayout.clone(findViewById<ConstraintLayout>(R.id.invite_friends_constraintLayout))
        // Focused state: the image drops its top anchor and is bottom-aligned with the menu
        // fragment, and the code block drops its bottom anchor and hangs 24 dp under spacerview1.
        focusedLayout.clear(findViewById<ImageView>(R.id.invite_friends_imageView).id, ConstraintSet.TOP)
        focusedLayout.connect(findViewById<ImageView>(R.id.invite_friends_imageView).id, ConstraintSet.BOTTOM, supportFragmentManager.findFragmentById(R.id.invite_friends_menu_fragment)!!.id, ConstraintSet.BOTTOM, 0)
        focusedLayout.clear(findViewById<ConstraintLayout>(R.id.referral_code_constraintLayout).id, ConstraintSet.BOTTOM)
        focusedLayout.connect(findViewById<ConstraintLayout>(R.id.referral_code_constraintLayout).id, ConstraintSet.TOP, findViewById<View>(R.id.spacerview1).id, ConstraintSet.BOTTOM, dip(24))

        // ? Handles unfocused/focused layout logic for the referral code field
        supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                .findViewById<EditText>(R.id.underlined_editText).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // The 100 ms duration covers the tint, hint and constraint changes in both
                // directions.
                val duration = 100
                val transition = AutoTransition()
                transition.setDuration(duration.toLong())
                // beginDelayedTransition has to run before applyTo so the constraint change
                // animates instead of jumping.
                TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.invite_friends_constraintLayout), transition)

                if (hasFocus) {
                    supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                            .findViewById<EditText>(R.id.underlined_editText).backgroundTintList = ColorStateList.valueOf(getColor(R.color.colorPlyoBlue))
                    // Clearing the hint while focused leaves only typed text in the field; the
                    // unfocused branch restores the same text that getPlaceholder returns.
                    supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                            .findViewById<EditText>(R.id.underlined_editText).hint = ""
                    focusedLayout.applyTo(findViewById<ConstraintLayout>(R.id.invite_friends_constraintLayout))
                } else {
                    supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                            .findViewById<EditText>(R.id.underlined_editText).backgroundTintList = ColorStateList.valueOf(getColor(R.color.colorPlyoBorderGrey))
                    supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.requireView()
                            .findViewById<EditText>(R.id.underlined_editText).hint = "Enter Code for 50 Points"
                    // Hides the keyboard on focus loss, using the window token of the view that
                    // lost focus.
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v?.windowToken, 0)
                    unfocusedLayout.applyTo(findViewById<ConstraintLayout>(R.id.invite_friends_constraintLayout))
                }
            }
        }

        // ? Shrink all text sizes and the logo if height is < 1000
        val metrics = resources.displayMetrics
        // heightPixels counts raw pixels, so a 960-pixel-tall display shrinks whatever its
        // density; dip(108) then converts 108 dp to pixels for that density.
        if (metrics.heightPixels < 1000) {
            val newLogo = findViewById<ImageView>(R.id.invite_friends_imageView)
            val layoutParams = newLogo.layoutParams
            layoutParams.height = dip(108)
            newLogo.layoutParams = layoutParams
            val textView = findViewById<TextView>(R.id.textView)
            // These sizes are in sp, the unit the single-argument textSize setter uses.
            textView.textSize = 17F
            val textView2 = findViewById<TextView>(R.id.textView2)
            textView2.textSize = 13F
            val textView3 = findViewById<TextView>(R.id.textView3)
            textView3.textSize = 13F
            val textView4 = findViewById<TextView>(R.id.textView4)
            textView4.textSize = 13F
            val shareButton = findViewById<Button>(R.id.share_button)
            shareButton.textSize = 15F
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the delay, so later resumes post no second prompt until the
        // flag is set again.
        if (CaldeFen.mCaldeFen.should_prompt_for_review) {
            CaldeFen.mCaldeFen.should_prompt_for_review = false
            // Posts to the main looper one second after resume, and the student is read when the
            // runnable runs, not now.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    val student = Student.getStudentFromRealm()!!
                    // The prompt runs only when has_completed_review is false and the student's
                    // day checks with 21 and 180 both pass.
                    if (!student.has_completed_review && student.isDaysSinceDateCreated(21) && student.isDaysSinceDateLastPromptedForReview(180)) {
                        this@InviteFriendsActivity.requestPlayStoreReview()
                        student.updateStudentHasBeenPromptedForReview()
                    }
                }
            }, 1000)
        }
    }

    // ? View Select Listeners
    fun didTapShareReferral(v: View) {
        // Does nothing if no student is stored; otherwise the stored referral_code is appended to
        // the share text.
        val student = Student.getStudentFromRealm()
        student?.run {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "Earn rewards for exercising on campus! We'll both get 50 free points on Plyo if you use my link to download the app: https://share.invite.example/${this@run.referral_code}")
                putExtra(Intent.EXTRA_SUBJECT, "Plyo")
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means every tap reuses and refreshes one
            // PendingIntent aimed at InviteFriendsReceiver.
            val pendingIntent = PendingIntent.getBroadcast(
                    this@InviteFriendsActivity,
                    0,
                    Intent(this@InviteFriendsActivity, InviteFriendsReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Passing the IntentSender to createChooser makes the system send that broadcast,
            // naming the component the user picked, after the choice is made.
            val shareIntent = Intent.createChooser(sendIntent, "Share via", pendingIntent.intentSender)
            this@InviteFriendsActivity.startActivity(shareIntent)
        }
    }

    // UnderlinedEditTextInterface
    override fun getValidationType(fragment: UnderlinedEditTextFragment): String {
        // Returns an empty validation type for every fragment.
        return ""
    }

    /**
     * No field on this screen is treated as a password.
     */
    override fun isPassword(fragment: UnderlinedEditTextFragment): Boolean {
        return false
    }

    override fun getMenuTitle(): String {
        return "Invite Friends"
    }

    override fun getPassword(): String? {
        return null
    }

    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        // Matches by fragment id, so only the referral field gets the hint, which is the same text
        // set when it loses focus.
        return if (fragment.id == supportFragmentManager.findFragmentById(R.id.referral_code_editText_fragment)!!.id) {
            "Enter Code for 50 Points"
        } else {
            ""
        }
    }
}
