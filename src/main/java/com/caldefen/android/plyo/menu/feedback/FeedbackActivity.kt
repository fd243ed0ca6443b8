/*
 * Sends what the user typed in the feedback field to Zendesk as a new support request when Enter
 * is pressed. The request carries the platform, device, SDK level, app version string, a
 * "Feedback" category and the user's university. A flag is set before the request goes out and is
 * cleared only on error, so repeated Enter presses cannot send twice. On success the screen
 * records a result code on the shared CaldeFen instance and closes with a slide-back animation.
 * onStart focuses the field and asks for the soft keyboard.
 */
package com.caldefen.android.plyo.menu.feedback

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.layouts.MultilineSendEditText
import com.caldefen.android.plyo.models.realm.University
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request
import zendesk.support.RequestProvider
import zendesk.support.Support

class FeedbackActivity : MenuInterfaceActivity() {
    /**
     * Blocks duplicate sends. It becomes true just before createRequest and is reset only in
     * onError, so after a success it stays true until the activity finishes.
     */
    var sending_support_request: Boolean = false
    val requestProvider: RequestProvider

    init {
        // Runs at construction, before onCreate. The !! throws if Support has no provider, so
        // Zendesk Support must be initialised before this activity is created.
        val store = Support.INSTANCE.provider()!!
        requestProvider = store.requestProvider()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        findViewById<MultilineSendEditText>(R.id.feedback_edittext).setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Returning false leaves the key unconsumed. An empty field, or a request still
                // pending, stops here without sending.
                if (findViewById<MultilineSendEditText>(R.id.feedback_edittext).text.isEmpty() || sending_support_request) return@setOnKeyListener false
                sending_support_request = true

                val callback = object : ZendeskCallback<Request>() {
                    override fun onSuccess(request: Request?) {
                        // Respond to the successful creation of a request
                        request?.description?.let { Log.d("Zendesk Success", it) }
                        // ReportBugActivity stores 1 here and this screen stores 2, so whoever
                        // reads request_sent_code can tell which kind of request succeeded.
                        CaldeFen.mCaldeFen.request_sent_code = 2
                        finish()
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    }
                    override fun onError(errorResponse: ErrorResponse?) {
                        // Respond to the failure of a request
                        errorResponse?.let { Log.d("Zendesk Error", it.reason )}
                        // Clearing the flag lets the user press Enter again to retry with the same
                        // text.
                        sending_support_request = false
                    }
                }


                val createRequest = CreateRequest()
                createRequest.subject = "User Feedback"
                createRequest.description = findViewById<MultilineSendEditText>(R.id.feedback_edittext).text.toString()

                val customField1 = CustomField(360022843393L, "Android")
                val customField2 = CustomField(360029550814L, Build.MANUFACTURER + " " + Build.MODEL)
                val customField3 = CustomField(360029540153L, Build.VERSION.SDK_INT.toString())
                val customField4 = CustomField(360022843413L, "2.9.6")
                val customField5 = CustomField(360022844733L, "Feedback")
                // Uses "None" when no university is stored.
                val customField6 = CustomField(360022839514L, University.getMyUniversityFromRealm()?.name ?: "None")

                createRequest.customFields = listOf(customField1,customField2,customField3,customField4,customField5,customField6)
                requestProvider.createRequest(createRequest, callback)
            }
            // Every path of the listener returns false, so the Enter that triggered a send still
            // reaches the view's default handling.
            false
        }
    }

    override fun onStart() {
        super.onStart()
        findViewById<MultilineSendEditText>(R.id.feedback_edittext).requestFocus()
        // Asks for the keyboard to be shown, so the user can type straight into the focused field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }


    override fun getMenuTitle(): String {
        return "Give Us Feedback"
    }

}
