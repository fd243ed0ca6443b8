package com.caldefen.android.plyo

import android.app.Application

import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder
import com.caldefen.android.plyo.controllers.profile.my_locations.AddLocationsActivity
import com.caldefen.android.plyo.controllers.profile.my_locations.MyLocationsActivity
import com.caldefen.android.plyo.controllers.rewards.MerchantProfileActivity
import com.caldefen.android.plyo.controllers.rewards.MerchantsActivity
import com.caldefen.android.plyo.controllers.sign_in.onboarding.SelectUniversityActivity
import com.caldefen.android.plyo.location.Location_Manager
import com.caldefen.android.plyo.menu.MenuActivity
import com.caldefen.android.plyo.models.in_memory.Activity
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.in_memory.Redemption
import com.caldefen.android.plyo.models.realm.PlyoMigration
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.PlyoBaseAuthInterceptor
import com.caldefen.android.plyo.notification.Notification_Manager

import com.google.firebase.FirebaseApp

import io.realm.Realm
import io.realm.RealmConfiguration

import java.io.File

import zendesk.core.Zendesk
import zendesk.support.Support

/**
 * The application object. It sets up Realm, Zendesk, the location and notification
 * managers, the image loader and the analytics recorder, keeps the screen in front (currentActivity) and passes
 * model updates on to that screen.
 */
class CaldeFen : Application() {

    companion object {
        // Set in onCreate, before any screen or receiver runs
        lateinit var mCaldeFen: CaldeFen

        /**
         * Removes everything stored for the signed-in student: the Realm data, the lists the
         * models keep in memory, the geofences and all location monitoring. Callers go to the
         * Welcome screen themselves.
         */
        fun logOut() {
            val location_manager = mCaldeFen.location_manager
            location_manager.removeGeofences()
            location_manager.stopSessionLocationMonitoring()
            location_manager.stopArrangeMerchantsLocationMonitoring()
            location_manager.stopNearbyMerchantsLocationMonitoring()
            location_manager.stopArrangeGymsLocationMonitoring()
            location_manager.stopNearbyGymsLocationMonitoring()

            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()
            realm.deleteAll()
            realm.commitTransaction()

            RealmLocation.resetDownloadedLocations()
            Merchant.resetDownloadedMerchants()
            Activity.resetDownloadedActivities()
            Redemption.redemptions.clear()
        }
    }

    lateinit var location_manager: Location_Manager
    lateinit var notification_manager: Notification_Manager
    lateinit var kinesisRecorder: KinesisRecorder

    // The PlyoActivity in front; set on its resume, cleared on its pause
    var currentActivity: PlyoActivity? = null

    // Which "Thank you!" confirmation the next resumed screen shows (0 = none)
    var request_sent_code = 0

    // Set when a referral was shared, so InviteFriendsActivity may ask for a review on resume
    var should_prompt_for_review = false

    // Whether onboarding already sent the student to the location settings screen
    var showed_location_settings = false

    override fun onCreate() {
        super.onCreate()
        mCaldeFen = this

        Realm.init(this)
        val realm_configuration = RealmConfiguration.Builder()
                .schemaVersion(22)
                .migration(PlyoMigration())
                .build()
        Realm.setDefaultConfiguration(realm_configuration)

        // Firebase starts itself through a library manifest's provider, and no library manifest is merged
        FirebaseApp.initializeApp(this)

        // Picasso loads images through the same API host as the networking classes
        PlyoBaseAuthInterceptor.installImageHost(this)

        // Support must be ready before ContactSupport/Feedback/ReportBug screens are built.
        Zendesk.INSTANCE.init(this, "https://support.example", "plyo_android_application_id", "plyo_android_oauth_client_id")
        Support.INSTANCE.init(Zendesk.INSTANCE)

        location_manager = Location_Manager()
        notification_manager = Notification_Manager(this)

        kinesisRecorder = KinesisRecorder(File(filesDir, "kinesis"))
    }

    /*  Reloads of the screen in front, called by the models when their data changes  */

    fun reloadLocations() {
        val activity = currentActivity
        when (activity) {
            is MyLocationsActivity -> activity.reloadLocations()
            is AddLocationsActivity -> activity.reloadLocations()
        }
    }

    fun reloadHomeActivity() {
        (currentActivity as? HomeActivity)?.loadData()
    }

    fun reloadMerchantsActivity() {
        (currentActivity as? MerchantsActivity)?.reloadMerchants()
    }

    // The screens showing the new-rewards badge
    fun reloadNewRewardsActivities() {
        val activity = currentActivity
        when (activity) {
            is HomeActivity -> activity.setUpNewRewardsView()
            is MenuActivity -> activity.reloadRecyclerData()
        }
    }

    fun reloadRewardsActivity() {
        (currentActivity as? MerchantProfileActivity)?.reloadRewards()
    }

    fun reloadUniversitySelectorActivity() {
        (currentActivity as? SelectUniversityActivity)?.reloadMatchUniversities()
    }

    /*  App review prompts. The callers have already checked that the student may be asked.  */

    fun showRedemptionAppReviewPrompt() {
        showAppReviewPrompt()
    }

    fun showAddFriendAppReviewPrompt() {
        showAppReviewPrompt()
    }

    // Asks on the screen in front and records the prompt, so the 180-day check sees it
    private fun showAppReviewPrompt() {
        val activity = currentActivity ?: return
        activity.requestPlayStoreReview()
        Student.getStudentFromRealm()?.updateStudentHasBeenPromptedForReview()
    }
}
