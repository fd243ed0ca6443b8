package com.caldefen.android.plyo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import com.caldefen.android.plyo.stubserver.PlyoStubServer
import com.sun.net.httpserver.HttpServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress
import java.util.Locale

/** Starts the stand-in API server for a test and points the app at it through plyo.api.url. */
class ApiServer : ExternalResource() {
    lateinit var server: PlyoStubServer
    private var rejecting: HttpServer? = null

    /** Until restore(), every request is answered with this error status, as by a server that turns it down. */
    fun rejectWith(status: Int) {
        rejecting = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(status, -1); it.close() }
            start()
            System.setProperty("plyo.api.url", "http://127.0.0.1:${address.port}/")
        }
    }

    fun restore() {
        System.setProperty("plyo.api.url", server.url)
        rejecting?.stop(0)
    }

    override fun before() {
        // Location_Manager asks for location permission from a 1 s timer after Home opens; let one
        // left by the previous test fire now, while this test's app has no screen to ask from.
        Thread.sleep(1100)
        server = PlyoStubServer.start()
        System.setProperty("plyo.api.url", server.url)
    }

    override fun after() {
        rejecting?.stop(0)
        server.stop()
        System.clearProperty("plyo.api.url")
    }
}

/** Runs the main looper until the condition holds: answers arrive on OkHttp's threads. */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** The EditText inside the UnderlinedEditTextFragment with that id. */
fun FragmentActivity.field(fragment_id: Int): EditText =
    supportFragmentManager.findFragmentById(fragment_id)!!.requireView().findViewById(R.id.underlined_editText)

/** Types the text and presses the keyboard action the code listens for. */
fun EditText.type(text: String, action: Int = android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
    setText(text)
    onEditorAction(action)
}

/**
 * Presses the keyboard's action key that the field declares, in the field with focus, as the on-screen keyboard
 * does; an action other than Done, Next or Previous reaches the field as an Enter key if its window has focus.
 */
fun EditText.pressAction() {
    requestFocus()
    onEditorAction(imeOptions and android.view.inputmethod.EditorInfo.IME_MASK_ACTION)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Whether the text stands out from the solid fill behind it: a contrast of at least 4.5 to 1. */
fun TextView.readableOn(fill: View = this): Boolean =
    ColorUtils.calculateContrast(currentTextColor, (fill.background as GradientDrawable).color!!.defaultColor) >= 4.5

/** The message of the newest alert dialog shown, or null. */
fun latestAlertMessage(): String? =
    (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { shadowOf(it).message?.toString() }

/** The next intent the given activity started, past the requests for location permission that the app makes a second after sign-in and launch. */
fun Activity.nextStartedIntent(): Intent? =
    generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

/** The class name of the next activity the given one started. */
fun Activity.nextStarted(): String? = nextStartedIntent()?.component?.className

/** Android's Geocoder as a device answers it: the US state of the position (Ohio unless a test sets another, or null for none). */
@Implements(Geocoder::class)
class StateGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.US).apply { adminArea = state; setLatitude(latitude); setLongitude(longitude) })

    companion object { var state: String? = "Ohio" }
}
