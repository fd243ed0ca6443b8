package com.caldefen.android.plyo

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.LayoutRes
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates go to and come from the server as ISO-8601 strings in UTC with milliseconds, for example
 * "2019-05-09T17:30:00.000Z". A new formatter is made per call, because SimpleDateFormat is not
 * safe to share between threads.
 */
private const val UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

// Dates without a time, as the date of birth is sent: "1999-05-09"
private const val DATE_ONLY_FORMAT = "yyyy-MM-dd"

private fun utcFormatter(): SimpleDateFormat {
    val formatter = SimpleDateFormat(UTC_FORMAT, Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter
}

fun Date.toStringUTC(): String {
    return utcFormatter().format(this)
}

// Same JVM signature as the extension above, so it gets its own JVM name
@JvmName("toStringUTCOf")
fun toStringUTC(date: Date): String {
    return date.toStringUTC()
}

fun String.toDate(): Date {
    return utcFormatter().parse(this)!!
}

@JvmName("toDateOf")
fun toDate(string: String): Date {
    return string.toDate()
}

// Midnight at the start of the given date's day, in the device's time zone
fun getStartOfDay(date: Date): Date {
    val cal = Calendar.getInstance()
    cal.time = date
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.time
}

// Midnight at the start of the Monday of the given date's week (weeks run Monday to Sunday)
fun getMondayMorning(date: Date): Date {
    val cal = Calendar.getInstance()
    cal.time = getStartOfDay(date)
    // DAY_OF_WEEK runs SUNDAY = 1 ... SATURDAY = 7, so Monday is 0 days back and Sunday 6.
    val days_since_monday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
    cal.add(Calendar.DATE, -days_since_monday)
    return cal.time
}

// "1999-05-09" -> that day at local midnight
fun toDateOnly(string: String): Date {
    return SimpleDateFormat(DATE_ONLY_FORMAT, Locale.US).parse(string)!!
}

// Local date -> "1999-05-09"
fun toStringDate(date: Date): String {
    return SimpleDateFormat(DATE_ONLY_FORMAT, Locale.US).format(date)
}

// Local date -> "May 9, 1999"
fun toStringLongDate(date: Date): String {
    return SimpleDateFormat("MMMM d, yyyy", Locale.US).format(date)
}

fun validateEmail(email: String): Boolean {
    return Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

// Passwords need at least 6 characters
fun validatePassword(password: String): Boolean {
    return password.length >= 6
}

/**
 * Makes the first occurrence of clickableText in this TextView's text a link that runs action.
 * Spans already set on the text are kept, so several parts of one text can be made clickable.
 */
fun TextView.setClickable(clickableText: String, action: () -> Unit) {
    val spannable = SpannableString(this.text)
    val start = spannable.indexOf(clickableText)
    if (start < 0) return

    val clickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            action()
        }
    }
    spannable.setSpan(clickableSpan, start, start + clickableText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    this.text = spannable
    // Without a movement method the spans receive no taps
    this.movementMethod = LinkMovementMethod.getInstance()
}

// Focuses the field and opens the soft keyboard for it
fun showKeyboard(editText: EditText) {
    editText.requestFocus()
    val input_method_manager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    input_method_manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
}

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
