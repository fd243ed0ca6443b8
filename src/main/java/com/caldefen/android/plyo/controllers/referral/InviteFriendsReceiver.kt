/*
 * Listens for the broadcast sent after a share target is picked and, unless the chosen activity is
 * the clipboard activity named in the string below, sets the app-wide should_prompt_for_review
 * flag on CaldeFen.mCaldeFen.
 */
package com.caldefen.android.plyo.controllers.referral

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.caldefen.android.plyo.CaldeFen

class InviteFriendsReceiver: BroadcastReceiver() {

    override fun onReceive (context:Context?, intent: Intent?) {
        if (intent?.extras != null) {
            if (intent?.extras!!.containsKey (Intent.EXTRA_CHOSEN_COMPONENT)) {
                // The cast assumes the extra holds a ComponentName, and the flag is left untouched
                // when the extra or the extras bundle is absent.
                var chosenComponentName = intent.extras!!.get (Intent.EXTRA_CHOSEN_COMPONENT) as ComponentName
                if (chosenComponentName.className != "com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity") {
                    CaldeFen.mCaldeFen.should_prompt_for_review = true
                }
            }
        }
    }

}
