/*
 * Turns stored locations into pairs of geofences and registers them with Play services, and reads
 * the last known position to sort or fetch nearby merchants and gyms. When no last position
 * exists, each of these requests falls back to continuous high-accuracy updates sent to its own
 * pending intent, and a matching stop method removes that stream. Geofence setup shares
 * geofenceList and the location_update_attempts counter, which callers bump or reset to limit how
 * often an empty store triggers a server check. The permission helpers test background location on
 * API 29 and above and fine location below, and can ask the current activity to grant it.
 */
package com.caldefen.android.plyo.location

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.Location_Check_Networking

import io.realm.Realm

import java.util.Timer
import java.util.TimerTask

/**
 * Wraps the geofencing and fused location clients. Every client and pending intent is built on the
 * application context CaldeFen.mCaldeFen, so none of them hold an activity.
 */
class Location_Manager {
    /**
     * Created lazily, so building a Location_Manager touches no Play services API until a geofence
     * call needs the client.
     */
    val geofencingClient by lazy {
        LocationServices.getGeofencingClient( CaldeFen.mCaldeFen)
    }

    /**
     * Used only for lastLocation reads; startLocationMonitoring and the stop methods fetch a fresh
     * client each time instead.
     */
    val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(CaldeFen.mCaldeFen) }

    /**
     * Target for geofence transitions; removeGeofences passes this same intent, so it removes
     * every fence registered here.
     */
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(CaldeFen.mCaldeFen, GeofenceTransitionsIntentService::class.java)
        PendingIntent.getBroadcast(CaldeFen.mCaldeFen, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
    /**
     * Each location pending intent names a different service class, so each is its own update
     * subscription and each stop method removes only its own stream, although all use request code
     * 0.
     */
    private val arrangeMerchantsLocationPendingIntent: PendingIntent by lazy {
        val intent = Intent(CaldeFen.mCaldeFen, ArrangeMerchantsLocationUpdatesIntentService::class.java)
        PendingIntent.getBroadcast(CaldeFen.mCaldeFen, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private val nearbyMerchantsLocationPendingIntent: PendingIntent by lazy {
        val intent = Intent(CaldeFen.mCaldeFen, NearbyMerchantsLocationUpdatesIntentService::class.java)
        PendingIntent.getBroadcast(CaldeFen.mCaldeFen, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
    private val arrangeGymsLocationPendingIntent: PendingIntent by lazy {
        val intent = Intent(CaldeFen.mCaldeFen, ArrangeGymsLocationUpdatesIntentService::class.java)
        PendingIntent.getBroadcast(CaldeFen.mCaldeFen, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
    private val nearbyGymsLocationPendingIntent: PendingIntent by lazy {
        val intent = Intent(CaldeFen.mCaldeFen, NearbyGymsLocationUpdatesIntentService::class.java)
        PendingIntent.getBroadcast(CaldeFen.mCaldeFen, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
    private val sessionLocationPendingIntent: PendingIntent by lazy {
        val intent = Intent(CaldeFen.mCaldeFen, SessionLocationUpdatesIntentService::class.java)
        PendingIntent.getBroadcast(CaldeFen.mCaldeFen, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Rebuilt from Realm on every registerGeofences call; it holds two fences per stored location.
     */
    var geofenceList: MutableList<Geofence> = arrayListOf()
    /**
     * Registration never changes this; callers increment or reset it, and setUpGeofencingList only
     * reads it to cap server checks.
     */
    var location_update_attempts = 0
    /**
     * Request code passed to ActivityCompat.requestPermissions, so the activity's permission
     * result arrives tagged with 102.
     */
    val RECORD_REQUEST_CODE = 102

    fun incrementLocationUpdateAttempts(){
        location_update_attempts++
    }

    fun resetLocationUpdateAttempts(){
        location_update_attempts = 0
    }


    /**    Geofencing    **/
    private fun setUpGeofencingList(){
        // Each stored location yields a near region with its radius and a far region with
        // far_radius; the far id appends "!", so a location named "Gym A" gives the distinct
        // request ids "Gym A" and "Gym A!".
        val realm = Realm.getDefaultInstance()
        //Setup near locations
        val nearby_regions = RealmLocation.location_model.getAllLocations(realm).map{
            Region( it.latitude,  it.longitude, it.radius, "near", it.name)
        }.toMutableList()
        //setup far locations
        val far_regions = RealmLocation.location_model.getAllLocations(realm).map{
            Region( it.latitude,  it.longitude, it.far_radius, "far", it.name + "!")
        }.toMutableList()
        // The regions hold plain copies of coordinates and names, so the Realm can close before
        // the fences are built.
        realm.close()
        //Add near locations
        geofenceList.clear()

        // Near fences fire on entry, and on dwell once the device has stayed inside for 2000 ms.
        nearby_regions.forEach{
            geofenceList.add(Geofence.Builder()
                .setRequestId(it.identifier)
                .setCircularRegion(
                    it.latitude,
                    it.longitude,
                    it.radius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL or Geofence.GEOFENCE_TRANSITION_ENTER)
                .setLoiteringDelay(2000)
                .build())
        }

        //Add far locations
        far_regions.forEach{
            // Far fences fire only on exit from the wider circle, so radius 50 and far_radius 300
            // report arrival inside 50 m and departure past 300 m; the loitering delay has no
            // effect without dwell.
            geofenceList.add(Geofence.Builder()
                .setRequestId(it.identifier)
                .setCircularRegion(
                    it.latitude,
                    it.longitude,
                    it.radius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(2000)
                .build())
        }

        // An empty store asks the server for locations, but only while the counter is 0 through 5,
        // so a counter of 6 or more stops the calls; with no stored student no call is made.
        if (geofenceList.isEmpty() && location_update_attempts <= 5){
            val student = Student.getStudentFromRealm()
            if (student != null){
                Location_Check_Networking(student.plyo_uid).checkLocations()
            }
        }
    }

    private fun getGeofencingRequest(): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            // These initial triggers let a fence fire at registration if the device is already
            // inside it (enter, dwell) or outside it (exit).
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or
                    GeofencingRequest.INITIAL_TRIGGER_DWELL or
                    GeofencingRequest.INITIAL_TRIGGER_EXIT
            )
            // Reads geofenceList as it stands, so setUpGeofencingList must run first.
            addGeofences(geofenceList)
        }.build()
    }

    /**
     * Rebuilds the list from Realm, then registers it only when it is non-empty and permission is
     * granted.
     */
    fun registerGeofences(){
        setUpGeofencingList()
        if (!geofenceList.isEmpty()){
            Log.i("XOXOXOXOXOX", "Registering Geofences, count: ${geofenceList.size}")
            // Without background location on API 29 and above, or fine location below, it returns
            // and nothing is registered.
            if (!hasGrantedLocationPermission()){return}

            requestGrantLocationPermission()
            geofencingClient?.run {
                addGeofences(getGeofencingRequest(), geofencePendingIntent)?.run{
                    addOnSuccessListener {
                        Log.i("XOXOXOXOXOX", "Successful registration")
                    }
                    addOnFailureListener {
                        Log.i("XOXOXOXO", it.localizedMessage)
                        Log.i("XOXOXOXOXOX", "Failed registration")
                        // On failure every stored location is deleted, so the next
                        // registerGeofences finds an empty list and, within the attempt limit,
                        // fetches locations from the server again.
                        val realm = Realm.getDefaultInstance()
                        RealmLocation.location_model.delAllLocations(realm)
                    }
                }
            }
        }else{
            Log.i("XOXOXOXOXOX", "Registering Geofences was empty")
        }
    }

    /**
     * Removes every fence tied to geofencePendingIntent; success and failure are both ignored.
     */
    fun removeGeofences(){
        geofencingClient?.run {
            removeGeofences(geofencePendingIntent)?.run {
                addOnSuccessListener {
                }
                addOnFailureListener {
                }
            }
        }
    }


    /**    Merchant Location Tracking    **/
    fun requestArrangeMerchantsByProximity(){
        // Checks fine location only, not background location; without it the call does nothing.
        if (ContextCompat.checkSelfPermission(
                CaldeFen.mCaldeFen,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED){
            return
        }
        // With a cached position it sorts merchants by distance and reloads the screen at once;
        // with none it starts updates to the arrange-merchants service, which run until
        // stopArrangeMerchantsLocationMonitoring.
        fusedLocationClient?.lastLocation?.addOnSuccessListener { location ->
            when(location){
                null -> {
                    startLocationMonitoring(pendingIntent = arrangeMerchantsLocationPendingIntent)
                }
                else -> {
                    Merchant.setMerchantDistances(location.latitude, location.longitude)
                    Merchant.arrangeMerchantsByProximity()
                    CaldeFen.mCaldeFen.reloadMerchantsActivity()
                }
            }
        }
    }

    fun requestArrangeLocationsByProximity(){
        if (ContextCompat.checkSelfPermission(
                CaldeFen.mCaldeFen,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED){
            return
        }
        // Same pattern as the merchant sort but for stored gym locations; a null last location
        // hands the work to the arrange-gyms update stream.
        fusedLocationClient?.lastLocation?.addOnSuccessListener { location ->
            when(location){
                null -> {
                    startLocationMonitoring(pendingIntent = arrangeGymsLocationPendingIntent)
                }
                else -> {
                    RealmLocation.setLocationDistance(location.latitude, location.longitude)
                    RealmLocation.arrangeLocationsByProximity()
                    CaldeFen.mCaldeFen.reloadLocations()
                }
            }
        }
    }

    fun requestLocationForNearbyGyms(){
        if (ContextCompat.checkSelfPermission(
                CaldeFen.mCaldeFen,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED){
            return
        }
        // A cached position goes straight to the nearby-locations request; otherwise updates flow
        // to the nearby-gyms service until stopNearbyGymsLocationMonitoring.
        fusedLocationClient?.lastLocation?.addOnSuccessListener { location ->
            when(location){
                null -> {
                    startLocationMonitoring(pendingIntent = nearbyGymsLocationPendingIntent)
                }
                else -> {
                    RealmLocation.requestNearbyLocations(location.latitude, location.longitude)
                }
            }
        }
    }

    fun requestLocationForNearbyMerchants(){
        if (ContextCompat.checkSelfPermission(
                CaldeFen.mCaldeFen,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED){
            return
        }
        // A cached position goes straight to the merchant request; otherwise updates flow to the
        // nearby-merchants service until stopNearbyMerchantsLocationMonitoring.
        fusedLocationClient?.lastLocation?.addOnSuccessListener { location ->
                when(location){
                    null -> {
                        startLocationMonitoring(pendingIntent = nearbyMerchantsLocationPendingIntent)
                    }
                    else -> {
                        Merchant.requestMerchants(location.latitude, location.longitude)
                    }
                }
        }
    }

    /****   Session tracking   ****/
    fun startSessionLocationMonitoring(){
        // Session tracking has no lastLocation shortcut; updates start at once and run until
        // stopSessionLocationMonitoring.
        startLocationMonitoring(sessionLocationPendingIntent)
    }

    /**    Location Monitoring    **/
    private fun startLocationMonitoring(pendingIntent: PendingIntent){
        // Checked again here because startSessionLocationMonitoring reaches this method with no
        // check of its own.
        if (ContextCompat.checkSelfPermission(
                CaldeFen.mCaldeFen,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED){
            return
        }
        // High accuracy with a 2000 ms interval and fastest interval gives updates about every two
        // seconds, each delivered to the given pending intent.
        val locationRequest = LocationRequest.create()
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        locationRequest.setInterval(2000)
        locationRequest.setFastestInterval(2000)

        LocationServices.getFusedLocationProviderClient(CaldeFen.mCaldeFen)
            .requestLocationUpdates(locationRequest, pendingIntent)
    }

    /**
     * A stop method must pass the same pending intent that started its stream, which the shared
     * lazy properties provide.
     */
    fun stopArrangeMerchantsLocationMonitoring(){
        LocationServices.getFusedLocationProviderClient(CaldeFen.mCaldeFen)
            .removeLocationUpdates(arrangeMerchantsLocationPendingIntent)
    }

    fun stopNearbyMerchantsLocationMonitoring(){
        LocationServices.getFusedLocationProviderClient(CaldeFen.mCaldeFen)
            .removeLocationUpdates(nearbyMerchantsLocationPendingIntent)
    }

    fun stopArrangeGymsLocationMonitoring(){
        LocationServices.getFusedLocationProviderClient(CaldeFen.mCaldeFen)
            .removeLocationUpdates(arrangeGymsLocationPendingIntent)
    }

    fun stopNearbyGymsLocationMonitoring(){
        LocationServices.getFusedLocationProviderClient(CaldeFen.mCaldeFen)
            .removeLocationUpdates(nearbyGymsLocationPendingIntent)
    }

    fun stopSessionLocationMonitoring(){
        LocationServices.getFusedLocationProviderClient(CaldeFen.mCaldeFen)
            .removeLocationUpdates(sessionLocationPendingIntent)
    }

    /**    Permissions    **/
    fun hasDeniedLocationPermission(): Boolean{
        //API 29 requires this new permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and above only background location is tested, so a user who granted fine
            // location but not background location still counts as denied.
            return (ContextCompat.checkSelfPermission(
                CaldeFen.mCaldeFen,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_DENIED)
        }else{
            return (ContextCompat.checkSelfPermission(
                CaldeFen.mCaldeFen,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_DENIED)
        }
    }

    fun hasGrantedLocationPermission(): Boolean{
        //API 29 requires this new permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return (ContextCompat.checkSelfPermission(
                CaldeFen.mCaldeFen,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
        }else{
            return (ContextCompat.checkSelfPermission(
                CaldeFen.mCaldeFen,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
        }
    }

    /**
     * Asks only when the permission this version requires is missing; the request itself also
     * includes fine location.
     */
    fun requestGrantLocationPermissionIfNecessary(){
        //API 29 requires this new permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                    CaldeFen.mCaldeFen,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED){
                requestGrantLocationPermission()
            }
        }else{
            if (ContextCompat.checkSelfPermission(
                    CaldeFen.mCaldeFen,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED){
                requestGrantLocationPermission()
            }
        }
    }

    // Asks the current activity for the permissions after a one second delay
    private fun requestGrantLocationPermission(){
        //API 29 requires this new permission
        val permissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and above background location is requested together with fine location.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }else{
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // With no current activity nothing is asked and nothing is scheduled.
        if (CaldeFen.mCaldeFen.currentActivity != null){
            Timer().schedule(object: TimerTask(){
                override fun run() {
                    // Checked again inside the task because the timer runs a second later on its
                    // own thread, when the activity may be gone.
                    if (CaldeFen.mCaldeFen.currentActivity != null){
                        ActivityCompat.requestPermissions(
                            CaldeFen.mCaldeFen.currentActivity!!,
                            permissions,
                            RECORD_REQUEST_CODE
                        )
                    }
                }
            }, 1000)
        }
    }
}
