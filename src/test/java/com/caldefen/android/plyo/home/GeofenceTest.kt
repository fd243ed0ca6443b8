package com.caldefen.android.plyo.home

import android.content.Intent
import android.location.LocationManager
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.waitUntil
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    @get:Rule val api = ApiServer()

    private fun storedLocations() = RealmLocation.location_model.getAllLocations(Realm.getDefaultInstance()).map { it.name }.sorted()

    @Test
    fun geofencesComeBackAtBootFromTheServersLocations() {
        signInAnn(api)
        openHome()
        deviceAt(AWAY)
        val app = RuntimeEnvironment.getApplication()
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)    // geofencing not available
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        waitUntil("locations dropped") { storedLocations().isEmpty() }

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("locations fetched") { storedLocations() == listOf(NORTH, REC) }
        deviceAt(AT_NORTH)
        assertEquals(NORTH, Session.currentSession()!!.location)
    }

    @Test
    fun nearFencesStartAndFarFencesEndOnlyTheirOwnSession() {
        signInAnn(api)
        openHome()
        deviceAt(AWAY)
        deviceAt(AT_REC)
        val first = sessionStartedAgo(api, 0)
        deviceAt(northOfRec(300))      // left the near fence only
        deviceAt(AT_REC)               // entering the same gym again keeps the session
        assertEquals(first.id, Session.currentSession()!!.id)
        deviceAt(AT_NORTH)             // enters NORTH and leaves REC's far fence in one fix
        waitUntil("session at NORTH") { Session.currentSession()?.location == NORTH }

        // Fences are lost (as over a reboot) while the student leaves; registered again, both far fences report EXIT at once
        CaldeFen.mCaldeFen.location_manager.removeGeofences()
        deviceAt(AWAY)
        assertTrue(Session.inSession())
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(Session.inSession())
    }

    private fun app() = RuntimeEnvironment.getApplication()
}
