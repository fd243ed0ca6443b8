/*
 * Screen that asks the user to allow location access. Opening it marks on the shared CaldeFen
 * object that it was shown, and it closes itself whenever it resumes with location permission
 * already granted. Allow Now requests background location when fine location is held, otherwise
 * opens system settings; cancel and Later just close it.
 */
package com.caldefen.android.plyo.controllers.sign_in.onboarding

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity

class LocationSettingsActivity : MenuInterfaceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_settings)

        // detect that the location settings controller has been shown
        CaldeFen.mCaldeFen?.showed_location_settings = true
    }

    /**
     * Runs again on return from the system settings page or the permission dialog, so a grant made
     * there closes this screen without another tap.
     */
    override fun onResume() {
        super.onResume()

        // if granted location, pop the view controller
        if (CaldeFen.mCaldeFen.location_manager.hasGrantedLocationPermission()) {
            finish()
        }

    }

    override fun onLeftMenuSelected() {
        finish()
    }

    override fun getMenuTitle(): String {
        return "Location Settings"
    }

    override fun getLeftMenuBitmap(): Bitmap {
        return BitmapFactory.decodeResource(resources, R.drawable.cancel)
    }

    fun didTapPrivacyPolicy(v: View) {
        val intentBuilder = CustomTabsIntent.Builder()
        val customTabsIntent = intentBuilder.build()
        customTabsIntent.launchUrl(this, Uri.parse("https://studio.example/privacy-policy#location"))
    }

    fun didTapAllowNow(v: View) {

        // Background location is only requested once fine location is already granted; without it,
        // the user is sent to this app's settings page instead.
        if (ContextCompat.checkSelfPermission(CaldeFen.mCaldeFen, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            val background_location_permission = arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            ActivityCompat.requestPermissions(this, background_location_permission, CaldeFen.mCaldeFen.location_manager.RECORD_REQUEST_CODE)

        } else {

            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // A package URI naming this app makes the settings action open this app's own details
            // page.
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }

    }

    fun didTapLater(v: View) {
        finish()
    }
}
