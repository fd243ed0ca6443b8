/*
 * Lets a student type a merchant request and send it with the enter key. On an enter key-down,
 * blank text shows an alert; otherwise the text is passed to MerchantRequest_Networking with the
 * stored student's plyo_uid, request_sent_code on the shared app object is set to 5 and the
 * activity finishes. onResume focuses the field and asks for the soft keyboard.
 */
package com.caldefen.android.plyo.controllers.rewards

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.layouts.MultilineSendEditText
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.request_networking.MerchantRequest_Networking

class RequestMerchantActivity : MenuInterfaceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_merchant)

        findViewById<MultilineSendEditText>(R.id.request_edittext).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // If the event is a key-down event on the "enter" button
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // isEmpty only catches zero length, so whitespace-only text is still sent.
                    if(findViewById<MultilineSendEditText>(R.id.request_edittext).text.isEmpty()) {
                        showAlertDialog("Whoops!", "Request can't be blank.")
                        return false
                    }

                    // The !! throws if no Student is stored in Realm.
                    val plyo_uid = Student.studentFromRealm!!.plyo_uid
                    MerchantRequest_Networking(plyo_uid).createMerchantRequest(findViewById<MultilineSendEditText>(R.id.request_edittext).text.toString())
                    CaldeFen.mCaldeFen.request_sent_code = 5
                    finish()
                }
                // False is returned for every key, so the edit text still handles the event
                // itself, even after a submission.
                return false
            }
        })
    }

    override fun onResume() {
        super.onResume()

        findViewById<MultilineSendEditText>(R.id.request_edittext).requestFocus()
        // SOFT_INPUT_STATE_VISIBLE asks the window to show the keyboard for the focused field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun getMenuTitle(): String {
        return "Submit a Request"
    }
}
