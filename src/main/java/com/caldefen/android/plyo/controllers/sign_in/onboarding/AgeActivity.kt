package com.caldefen.android.plyo.controllers.sign_in.onboarding

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.UnderlinedEditTextFragment
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.parser_classes.DateOfBirth
import com.caldefen.android.plyo.networking.student_networking.Student_Networking
import com.caldefen.android.plyo.toDateOnly
import com.caldefen.android.plyo.toStringDate
import com.caldefen.android.plyo.toStringLongDate
import io.realm.Realm
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date

/**
 * Onboarding step for the date of birth. The date is sent to the server as a zero-padded
 * "yyyy-MM-dd" string, the server's reply is saved to Realm, and the flow then moves on to
 * GenderActivity.
 */
class AgeActivity : PlyoActivity(),
    UnderlinedEditTextFragment.UnderlinedEditTextInterface,
    DatePicker.OnDateChangedListener {

    // the date of birth string the student eventually chooses -- should default to 2000-01-01 if the student never picks one
    lateinit var date_of_birth: String

    // detects if the app is in the middle of processing an update_date_of_birth request
    var sending_update_date_of_birth_request = false

    override fun getPlaceholder(fragment: UnderlinedEditTextFragment): String {
        return "Date of birth"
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_age)

        // the date is chosen with the date picker, so the text field itself isn't editable
        var date_of_birth_textView: EditText? = supportFragmentManager?.findFragmentById(R.id.date_of_birth_editText_fragment)?.view?.findViewById<EditText>(R.id.underlined_editText)
        date_of_birth_textView?.isEnabled = false

        // make sure the date picker can't pick dates in the future
        findViewById<DatePicker>(R.id.date_picker).maxDate = Date().time

        // only date picker on oreo (26) or up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // setup the date picker callback method within this viewController
            findViewById<DatePicker>(R.id.date_picker).setOnDateChangedListener(this)

            // detects if any date is set in Realm, sets it in the datepicker and the date_of_birth member if so (defaults to 2000-01-01 if nothing set)
            setUpDate()
        } else {
            // default date to 2000-01-01 if no date picker
            date_of_birth = "2000-01-01"
        }
    }

    /**
     * Date(0) counts as "no date set". java.util.Date keeps years since 1900 and 0-based months,
     * and DatePicker also uses 0-based months. So a stored 1995-03-07 has year 95 and month 2, and
     * becomes updateDate(1995, 2, 7).
     */
    private fun setUpDate() {
        // detects if any date is set in Realm, sets it in the datepicker and the date_of_birth member if so (defaults to 2000-01-01 if nothing set)
        val student: Student? = Student.getStudentFromRealm()

        // if a student exists and they have a date of birth set in Realm
        if (student != null && student.date_of_birth != Date(0)) {

            // set the date_of_birth string to whatever is set in Realm
            date_of_birth = toStringDate(student.date_of_birth!!)

            // update the date picker to show what's set in Realm
            findViewById<DatePicker>(R.id.date_picker).updateDate(1900 + student.date_of_birth!!.year, student.date_of_birth!!.month, student.date_of_birth!!.date)

            // update the date of birth editText to show what's set in Realm
            val date_of_birth_textView: TextView? = supportFragmentManager?.findFragmentById(R.id.date_of_birth_editText_fragment)?.view?.findViewById<TextView>(R.id.underlined_editText)
            date_of_birth_textView?.text = toStringLongDate(student.date_of_birth!!)

            // change the background color to blue since a date has been set
            val view: EditText? = supportFragmentManager?.findFragmentById(R.id.date_of_birth_editText_fragment)?.view?.findViewById<EditText>(R.id.underlined_editText)
            view?.backgroundTintList = ColorStateList.valueOf(getColor(R.color.colorPlyoBlue))

        } else {

            // default setting of 2000-01-01
            date_of_birth = "2000-01-01"

            // update the date picker to display this date
            findViewById<DatePicker>(R.id.date_picker).updateDate(2000, 0, 1)

            // update the editText to be empty
            val date_of_birth_textView: TextView? = supportFragmentManager?.findFragmentById(R.id.date_of_birth_editText_fragment)?.view?.findViewById<TextView>(R.id.underlined_editText)
            // Leaving the field empty makes onNextClicked refuse to continue on API 26 and up. The
            // student must touch the picker even though date_of_birth already holds the 2000-01-01
            // default.
            date_of_birth_textView?.text = ""

            // make sure that the editText isn't blue
            val view: EditText? = supportFragmentManager?.findFragmentById(R.id.date_of_birth_editText_fragment)?.view?.findViewById<EditText>(R.id.underlined_editText)
            view?.backgroundTintList = ColorStateList.valueOf(getColor(R.color.colorPlyoBorderGrey))
        }
    }

    /**
     * The picker's month is 0-based, so year 1999, month 4, day 9 gives "1999-05-09". Padding
     * keeps the same shape as the "2000-01-01" default.
     */
    override fun onDateChanged(datePicker: DatePicker, year: Int, month: Int, day: Int) {
        // callback method when the date is updated in the date picker

        // convert the date to a string
        val formatted_month: String = String.format("%02d", month + 1)
        val formatted_day: String = String.format("%02d", day)
        date_of_birth = "$year-$formatted_month-$formatted_day"

        // change the "date of birth" editText to show the long date version
        val the_date: Date = toDateOnly(date_of_birth)
        // The field shows the long form, while date_of_birth keeps the short form that gets sent
        // to the server.
        val date_of_birth_textView: EditText? = supportFragmentManager?.findFragmentById(R.id.date_of_birth_editText_fragment)?.view?.findViewById<EditText>(R.id.underlined_editText)
        date_of_birth_textView?.setText(toStringLongDate(the_date))

        // highlight the underlined edit text now that a date is set
        val view: EditText? = supportFragmentManager?.findFragmentById(R.id.date_of_birth_editText_fragment)?.view?.findViewById<EditText>(R.id.underlined_editText)
        view?.backgroundTintList = ColorStateList.valueOf(getColor(R.color.colorPlyoBlue))
    }

    /**
     * Only one request can run at a time. The flag is cleared only by the completion or error
     * handlers.
     */
    fun onNextClicked(v: View) {

        // make sure the app isn't already in the middle of a "update date of birth" request
        if (sending_update_date_of_birth_request) {
            return
        }

        // pop the gender view controller iff there's a date chosen
        val date_of_birth_textView: TextView? = supportFragmentManager?.findFragmentById(R.id.date_of_birth_editText_fragment)?.view?.findViewById<TextView>(R.id.underlined_editText)
        val date_of_birth_text = date_of_birth_textView?.text
        // Below API 26 there is no picker, so an empty field is allowed and the 2000-01-01 default
        // is sent.
        if (date_of_birth_text!!.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return
        }

        // set the sending boolean
        sending_update_date_of_birth_request = true

        // get the student from Realm if there is one
        val student: Student? = Student.getStudentFromRealm()

        // pass the update to plyo, getting a callback to handle the results
        if (student != null) {
            // The request is keyed by the stored student's plyo_uid. With no stored student,
            // nothing is sent.
            val student_networking = Student_Networking(student.plyo_uid)
            student_networking.updateDateOfBirth(date_of_birth, object: Callback<DateOfBirth> {
                override fun onResponse(call: Call<DateOfBirth>, response: Response<DateOfBirth>) {
                    // Retrofit returns a null body for non-2xx responses, so these go down the
                    // error path rather than counting as saved.
                    if (response.body() == null) {
                        handleUpdateDateOfBirthError()
                        return
                    }
                    // The server's echoed value is what gets saved, not the local date_of_birth
                    // string.
                    handleUpdateDateOfBirthCompleted(response.body()!!.date_of_birth)
                }

                override fun onFailure(call: Call<DateOfBirth>, t: Throwable) {
                    handleUpdateDateOfBirthError()
                }
            })

        }
    }

    /**
     * Realm objects can only be changed inside a transaction, so the write is wrapped in begin and
     * commit before moving on.
     */
    private fun handleUpdateDateOfBirthCompleted(date_of_birth: String) {
        // save the returned date of birth to Realm
        val student: Student? = Student.getStudentFromRealm()
        if (student != null) {
            val realm: Realm = Realm.getDefaultInstance()
            realm.beginTransaction()
            student.date_of_birth = toDateOnly(date_of_birth)
            realm.commitTransaction()
            realm.close()

            startActivity(Intent(this, GenderActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

            // This activity isn't finished, so Back returns here. Clearing the flag lets the
            // student submit again.
            sending_update_date_of_birth_request = false
        }
    }

    /**
     * Clearing the flag lets the student retry with Next after the alert.
     */
    private fun handleUpdateDateOfBirthError() {
        // method to handle any update date of birth request errors
        showAlertDialog("Whoops!", "Failed to update age.")
        sending_update_date_of_birth_request = false
    }
}
