/*
 * Sends the text in the bug-report field to Zendesk as a support request when Enter is pressed.
 * The request carries the same device and app details as the feedback screen, with a "Bug"
 * category. A pending-send flag is raised before the request and cleared only on error. On success
 * the screen stores result code 1 on the shared CaldeFen instance and closes with a slide-back
 * animation. onStart focuses the field and shows the keyboard.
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

class ReportBugActivity : MenuInterfaceActivity() {

    /**
     * True from the moment a request is sent. Only onError resets it, so a successful send keeps
     * further Enter presses blocked until the activity closes.
     */
    var sending_support_request: Boolean = false
    val requestProvider: RequestProvider

    init {
        // Executes during construction. The !! throws if Zendesk Support has not been initialised
        // with a provider.
        val store = Support.INSTANCE.provider()!!
        requestProvider = store.requestProvider()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_bug)

        findViewById<MultilineSendEditText>(R.id.report_bug_edittext).setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Nothing is sent for an empty field or while a request is in flight, and
                // returning false leaves the key unconsumed.
                if (findViewById<MultilineSendEditText>(R.id.report_bug_edittext).text.isEmpty() || sending_support_request) return@setOnKeyListener false
                sending_support_request = true

                val callback = object : ZendeskCallback<Request>() {
                    override fun onSuccess(request: Request?) {
                        // 1 marks a bug report. FeedbackActivity uses 2 for feedback.
                        CaldeFen.mCaldeFen.request_sent_code = 1
                        finish()
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    }
                    override fun onError(errorResponse: ErrorResponse?) {
                        // Logs only when both the error response and its reason are non-null.
                        errorResponse?.reason?.let { Log.d("Zendesk Error", it) }
                        // Lets the next Enter press resend the same report.
                        sending_support_request = false
                    }
                }


                val createRequest = CreateRequest()
                createRequest.subject = "Report a Bug"
                createRequest.description = findViewById<MultilineSendEditText>(R.id.report_bug_edittext).text.toString()

                val customField1 = CustomField(360022843393L, "Android")
                val customField2 = CustomField(360029550814L, Build.MANUFACTURER + " " + Build.MODEL)
                val customField3 = CustomField(360029540153L, Build.VERSION.SDK_INT.toString())
                val customField4 = CustomField(360022843413L, "2.9.6")
                val customField5 = CustomField(360022844733L, "Bug")
                // Sends "None" when Realm has no university for the user.
                val customField6 = CustomField(360022839514L, University.getMyUniversityFromRealm()?.name ?: "None")

                createRequest.customFields = listOf(customField1,customField2,customField3,customField4,customField5,customField6)
                requestProvider.createRequest(createRequest, callback)
            }
            // The listener never consumes a key event, not even an Enter that sent a report.
            false
        }

    }


    override fun onStart() {
        super.onStart()
        findViewById<MultilineSendEditText>(R.id.report_bug_edittext).requestFocus()
        // Requests the soft keyboard so the focused field is ready to type into.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }


    override fun getMenuTitle(): String {
        return "Report a Bug"
    }

}
