/*
 * A shared base for the app's activities: it wraps each screen's context with ViewPump, records
 * the visible activity on the CaldeFen application object, and shows app-wide dialogs. On resume,
 * a numeric code left on CaldeFen.mCaldeFen by another screen picks a thank-you message, which is
 * shown once and then reset to 0. Pause and destroy clear the current-activity pointer only if it
 * still refers to this instance. The review flow chains three dialogs: enjoying, then rate or
 * feedback. The rate path opens the store, and the feedback path sets a Zendesk identity and opens
 * FeedbackActivity.
 */
package com.caldefen.android.plyo

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.caldefen.android.plyo.controllers.sign_in.onboarding.OnboardingActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.OnboardingViewPager
import com.caldefen.android.plyo.menu.feedback.FeedbackActivity
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.CheckoutNotificationCampaign_Networking

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk

/**
 * Subclasses get these lifecycle hooks only if their overrides call super.
 */
abstract class PlyoActivity : AppCompatActivity() {
    lateinit var mCaldeFen: CaldeFen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the manifest's Application class to be CaldeFen, or this cast throws on every
        // screen.
        mCaldeFen = applicationContext as CaldeFen
    }

    protected override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed to the superclass unwrapped; otherwise every view inflated
        // by this activity goes through ViewPump.
        val context = if (newBase != null) ViewPumpContextWrapper.wrap(newBase) else newBase
        super.attachBaseContext(context)
    }

    protected override fun onResume() {
        super.onResume()
        // Set on every resume so the application object always points at the foreground screen;
        // clearReferences undoes it.
        mCaldeFen.currentActivity = this
        // The code is read from the static CaldeFen.mCaldeFen, not from the mCaldeFen field. Codes
        // 1 and 3 give the same text, and 0 or any value outside 1 to 7 shows nothing.
        when (CaldeFen.mCaldeFen.request_sent_code) {
            0 -> {
            }
            1 -> showAlertDialog("Thank you!", "Your support request has been received :)")
            2 -> showAlertDialog("Thank you!", "Your feedback has been received :)")
            3 -> showAlertDialog("Thank you!", "Your support request has been received :)")
            4 -> showAlertDialog("Thank you!", "You can continue to use Plyo while our team reviews your requested university.")
            5 -> showAlertDialog("Thank you!", "Your request has been received :)")
            6 -> showAlertDialog("Thank you!", "Your gym request has been received. Stay tuned!")
            7 -> showAlertDialog("Thank you!", "You can continue to use Plyo while our team reviews your requested location.")
        }
        // The code is reset even when no dialog was shown, so each message appears at most once.
        // Returning to any screen later shows nothing.
        CaldeFen.mCaldeFen.request_sent_code = 0
    }

    override fun onPause() {
        clearReferences()
        super.onPause()
    }

    override fun onDestroy() {
        clearReferences()
        super.onDestroy()
    }

    private fun clearReferences() {
        val currentActivity = mCaldeFen.currentActivity
        // Checks identity first, so a destroy of an older activity cannot null out the pointer
        // that a newer, already resumed activity has set.
        if (this == currentActivity)
            mCaldeFen.currentActivity = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for the location manager's request code are handled. The loop reads the
        // permission names, not grantResults, so it reacts whether or not access was granted.
        if (requestCode == mCaldeFen.location_manager.RECORD_REQUEST_CODE) {
            for (permissionString in permissions) {
                if(permissionString == Manifest.permission.ACCESS_FINE_LOCATION) {
                    // The safe cast makes this a no-op on every screen except OnboardingActivity.
                    val activity = (this as? OnboardingActivity)
                    activity?.goToLocationSettings()
                }

                // Only on Android 10 (API 29) exactly, a background location result moves the
                // onboarding pager to page index 1.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && permissionString == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                    val activity = (this as? OnboardingActivity)
                    activity?.let {
                        it.findViewById<OnboardingViewPager>(R.id.onboarding_viewpager)?.currentItem = 1
                    }
                }
            }
        }
    }

    fun showAlertDialog(title: String, message: String) {
        // Skipped while the activity is finishing, so no dialog is attached to a window that is
        // going away.
        if (!isFinishing) {
            val builder = AlertDialog.Builder(this, R.style.PlyoAlertDialogTheme)
            val dialog = builder.setTitle(title)
                                .setMessage(message)
                                .setPositiveButton("Okay") { dialog, _ -> dialog?.dismiss() }
                                .create()
            dialog.show()
        }
    }

    fun showLocationSettingsAlertDialog() {
        val pkg = packageName
        val builder = AlertDialog.Builder(this, R.style.PlyoAlertDialogTheme)
        val dialog = builder.setTitle("Update Location Permissions")
                .setMessage("Plyo requires that you select \"Allow all the time\" for location so you can earn points for exercising when visiting affiliated facilities. To learn more, visit rewardsapp.example/privacy-policy")
                .setPositiveButton("Settings") { dialog, which ->
                    val intent = Intent()
                    // Opens the system app-details page for this package, where the user can
                    // change the location permission. Here pkg is copied from packageName before
                    // the listener is built.
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri = Uri.fromParts("package", pkg, null)
                    intent.data = uri
                    startActivity(intent)
                }
                .setNegativeButton("Okay") { dialog, _ -> dialog?.dismiss() }
                .create()
        dialog.show()
    }

    /**
     * Builds all three dialogs up front, one shared builder, then shows only the "enjoying" one.
     * Each create() takes the builder's current message and buttons, so the later setMessage calls
     * do not change dialogs already created.
     */
    fun requestPlayStoreReview() {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Rate Alert Dialog
        val rateDialogBuilder = AlertDialog.Builder(this, R.style.PlyoAlertDialogTheme)
        val rateAlertDialog = rateDialogBuilder.setMessage("Love to hear it! Will you take a moment to rate the app?")
                .setPositiveButton("Sure!") { dialog, _ ->
                    firebaseAnalytics.logEvent("rate_yes", Bundle())
                    // Marks the review as done before leaving for the store. With no stored
                    // Student, the ?. skips this.
                    val student = Student.getStudentFromRealm()
                    student?.updateStudentHasCompletedReview()

                    // go to Play Store to rate app
                    try {
                        // The market: scheme opens the store app. If no activity handles it,
                        // ActivityNotFoundException falls back to the web listing for the same
                        // package id.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName"))
                        startActivity(intent)
                    }
                }
                .setNegativeButton("Not now") { dialog, _ ->
                    firebaseAnalytics.logEvent("rate_no", Bundle())
                    dialog?.dismiss()
                }
                .create()

        // Feedback Alert Dialog
        val feedbackAlertDialog = rateDialogBuilder.setMessage("Will you take a moment to give us some feedback?")
                .setPositiveButton("Sure!") { _, _ ->
                    firebaseAnalytics.logEvent("feedback_yes", Bundle())
                    // go to feedback page
                    val student = Student.getStudentFromRealm()!!
                    // Requires a stored Student, because the !! above throws without one. The name
                    // and email become an anonymous Zendesk identity before the feedback screen
                    // opens.
                    val identity = AnonymousIdentity.Builder()
                            .withNameIdentifier(student.name)
                            .withEmailIdentifier(student.email)
                            .build()
                    Zendesk.INSTANCE.setIdentity(identity)

                    val intent = Intent(this, FeedbackActivity::class.java)
                    startActivity(intent)
                    // Slides the feedback screen in from the right.
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                .setNegativeButton("Not now") { dialog, _ ->
                    firebaseAnalytics.logEvent("feedback_no", Bundle())
                    dialog?.dismiss()
                }
                .create()

        // Enjoying Experience Alert Dialog
        val enjoyExperienceAlertDialog = rateDialogBuilder.setMessage("Enjoying your experience with Plyo?")
                .setPositiveButton("Yes!") { _, _ ->
                    firebaseAnalytics.logEvent("enjoying_yes", Bundle())
                    // show the rate alert dialog
                    rateAlertDialog.show()
                    // The message TextView can only be found after show(), so the styling follows
                    // the show() call. Each dialog gets 19sp text in the bold font asset.
                    val textView = rateAlertDialog.findViewById<TextView>(android.R.id.message)
                    textView.textSize = 19f
                    textView.typeface = Typeface.createFromAsset(resources.assets, "fonts/Montserrat-Bold.ttf")
                }
                .setNegativeButton("Not really") { _, _ ->
                    firebaseAnalytics.logEvent("enjoying_no", Bundle())
                    // The "Not really" path also marks the review as completed, so both answers
                    // record it before the follow-up dialog.
                    val student = Student.getStudentFromRealm()
                    student?.updateStudentHasCompletedReview()
                    // show feedback alert dialog
                    feedbackAlertDialog.show()
                    val textView = feedbackAlertDialog.findViewById<TextView>(android.R.id.message)
                    textView.textSize = 19f
                    textView.typeface = Typeface.createFromAsset(resources.assets, "fonts/Montserrat-Bold.ttf")
                }
                .create()
        // Entry point of the chain: "Yes!" leads to the rate dialog and "Not really" leads to the
        // feedback dialog.
        enjoyExperienceAlertDialog.show()
        val textView = enjoyExperienceAlertDialog.findViewById<TextView>(android.R.id.message)
        textView.textSize = 19f
        textView.typeface = Typeface.createFromAsset(resources.assets, "fonts/Montserrat-Bold.ttf")
    }

    /**
     * Reports that the given impression id was opened, through networking tied to the stored
     * student's plyo_uid. It does nothing when no student is stored.
     */
    fun handleCheckoutNotificationCampaignOpened(checkout_notification_impression_id: Int) {
        val student = Student.getStudentFromRealm()
        if (student != null) {
            val checkout_notification_campaign_networking = CheckoutNotificationCampaign_Networking(student.plyo_uid)
            checkout_notification_campaign_networking.updateCheckoutNotificationImpression(checkout_notification_impression_id)
        }
    }
}
