package com.caldefen.android.plyo.accounts

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.field
import com.caldefen.android.plyo.latestAlertMessage
import com.caldefen.android.plyo.nextStartedIntent
import com.caldefen.android.plyo.splash_screen.LauncherActivity
import com.caldefen.android.plyo.type
import com.caldefen.android.plyo.waitUntil
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// Steps a user takes through the account screens, shared by the tests of this package.

/** Starts the app as the launcher icon does and returns the launcher. */
internal fun launch(): FragmentActivity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

/**
 * The app's screens started since the last look, without the system's permission requests (the
 * app asks for location a second after a student reaches Home).
 */
internal fun Activity.started(): List<Intent> =
    generateSequence { nextStartedIntent() }.filter { it.component != null }.toList()

/** Waits until a screen has been started (network answers land later) and returns its intent. */
internal fun Activity.next(): Intent {
    var screens = emptyList<Intent>()
    waitUntil("a screen started by ${javaClass.simpleName}") { started().also { screens = it }.isNotEmpty() }
    return screens.first()
}

/** Opens the screen the intent names, as the system would. */
@Suppress("UNCHECKED_CAST")
internal fun Intent.open(): FragmentActivity =
    Robolectric.buildActivity(Class.forName(component!!.className) as Class<FragmentActivity>, this).setup().windowFocusChanged(true).get()

internal fun assertScreen(expected: Class<*>, intent: Intent) = assertEquals(expected.name, intent.component!!.className)

/** Taps the view that shows this text (the layouts name their handlers with android:onClick). */
internal fun Activity.tap(text: String) {
    fun find(view: View): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
    find(window.decorView)!!.performClick()
}

/** Taps the link with this text inside a help text. */
internal fun Activity.tapLink(text_view_id: Int, link: String) {
    val view = findViewById<TextView>(text_view_id)!!
    val text = view.text as Spanned
    val start = text.indexOf(link)
    text.getSpans(start, start + link.length, ClickableSpan::class.java).single().onClick(view)
}

/** Types a password and its confirmation, then Done on the second field. */
internal fun FragmentActivity.enterPasswords(password: String, confirmation: String) {
    field(R.id.password_editText_fragment).setText(password)
    field(R.id.confirm_password_editText_fragment).type(confirmation)
}

/** Runs the action and returns the message of the alert it leads to. */
internal fun alertAfter(action: () -> Unit): String {
    ShadowAlertDialog.reset()
    action()
    waitUntil("an alert") { latestAlertMessage() != null }
    return latestAlertMessage()!!
}
