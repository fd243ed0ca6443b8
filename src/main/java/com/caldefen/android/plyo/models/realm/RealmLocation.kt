/*
 * Defines a Realm-stored location record whose companion object keeps shared in-memory lists and
 * flags for the user's added locations and the nearby locations. getAddedLocations reads the added
 * list from Realm through location_model, caches it, and asks the location manager to arrange it
 * by proximity. setLocationDistance fills each cached location's non-persisted distance, and
 * arrangeLocationsByProximity sorts by that distance. Distances should be set before sorting;
 * otherwise every value is still Double.MAX_VALUE and the order stays as loaded.
 * resetDownloadedLocations raises the reload flag so the next read goes back to Realm.
 */
package com.caldefen.android.plyo.models.realm

import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.location.Location_Helpers
import com.caldefen.android.plyo.networking.Location_Networking

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

import java.util.Date

/**
 * Every constructor parameter has a default, so Kotlin also generates the no-argument constructor
 * Realm uses, and the class and properties are open so Realm can subclass them.
 */
open class RealmLocation(
    @PrimaryKey open var id: Int = 0,
    open var name: String = "",
    open var university_name: String = "",
    open var website_url: String= "",
    open var street_address: String = "",
    open var city: String = "",
    open var state: String = "",
    open var image_key: String = "",
    open var latitude: Double = 0.0,
    open var longitude: Double = 0.0,
    open var radius: Float = 0f,
    open var far_radius: Float = 0f,
    open var date_modified: Date = Date()
) : RealmObject(){


    companion object {

        val location_model: LocationInterface = LocationModel()
        /**
         * Private cache, so outside code reads it only through getAddedLocations, which refills it
         * when needed.
         */
        private var locations: ArrayList<RealmLocation> = arrayListOf()
        var nearby_locations: ArrayList<RealmLocation> = arrayListOf()

        var is_editing_my_locations: Boolean = false
        var locations_arranged_by_proximity: Boolean = false
        var downloaded_nearby_locations: Boolean = false
        /**
         * Starts true so the first getAddedLocations call always loads from Realm.
         */
        var needs_to_update_locations_from_realm: Boolean = true

        //Build a location that carries only its id and modification date
        fun createRealmLocation(id: Int, date_modified: Date): RealmLocation {
            return RealmLocation(id = id, date_modified = date_modified)
        }

        //Build a location with every field given
        fun createRealmLocation(id: Int, name: String, university_name: String, website_url: String,
            street_address: String, city: String, state: String, image_key: String, latitude: Double,
            longitude: Double, radius: Float, far_radius: Float, date_modified: Date): RealmLocation {
            return RealmLocation(id, name, university_name, website_url, street_address, city, state, image_key,
                latitude, longitude, radius, far_radius, date_modified)
        }

        //Locations the user has added to their list of locations
        fun getAddedLocations(): ArrayList<RealmLocation>{
            //Get user's added locations from their Realm record
            if(needs_to_update_locations_from_realm){
                // The flag is cleared before loading, so later calls use the cache until
                // resetDownloadedLocations sets it again.
                needs_to_update_locations_from_realm = false
                val realm = Realm.getDefaultInstance()
                locations = ArrayList(location_model.getAllLocations(realm))
                // After a flagged reload, the arrange request is sent even if the result is empty.
                CaldeFen.mCaldeFen.location_manager.requestArrangeLocationsByProximity()
            }
            //Reload from Realm when the cached list is empty
            else if(locations.isEmpty()){
                val realm = Realm.getDefaultInstance()
                locations = ArrayList(location_model.getAllLocations(realm))
                // With an empty store this branch runs on every call, and the check stops a new
                // arrange request each time.
                if(!locations.isEmpty()){
                    CaldeFen.mCaldeFen.location_manager.requestArrangeLocationsByProximity()
                }
            }
            return locations
        }

        //Store each location's distance from the given coordinates
        fun setLocationDistance(current_latitude: Double, current_longitude: Double){
            //Set the distance variable for all the locations
            for(location in getAddedLocations()){
                // The distance is kept only in memory and is recomputed on each call from the
                // current coordinates.
                location.distance_from_current_location = Location_Helpers.getDistanceBetweenCoordinates(location.latitude, location.longitude,
                    current_latitude, current_longitude)
            }
            //Set the distance variable for all the nearby locations
            for(location in nearby_locations){
                location.distance_from_current_location = Location_Helpers.getDistanceBetweenCoordinates(location.latitude, location.longitude,
                    current_latitude, current_longitude)
            }
        }

        //Sort the added and nearby locations by distance from the current location
        fun arrangeLocationsByProximity(){
            // Lists of zero or one element are not sorted, but the flag below is still set. This
            // sorts the cache directly, so it does nothing if getAddedLocations has not filled it
            // yet.
            if(locations.size > 1) {
                // sortBy is stable, so locations still at Double.MAX_VALUE keep their loaded order
                // at the end.
                locations.sortBy { it.distance_from_current_location }
            }
            if(nearby_locations.size > 1) {
                nearby_locations.sortBy { it.distance_from_current_location }
            }
            locations_arranged_by_proximity = true
        }

        //Get closest matching location to the latitude and longitude
        fun getClosestLocationToCoordinates(latitude: Double, longitude: Double): Pair<RealmLocation, Double>{
            // If Realm holds no locations, a blank RealmLocation with id 0 is returned with
            // distance Double.MAX_VALUE. Stored distances of 5.0 then 2.0 pick the second; with
            // the strict less-than, a tie keeps the earlier one.
            var mCurrentLocation = RealmLocation()
            var mClosestLocationDistance = Double.MAX_VALUE
            val realm = Realm.getDefaultInstance()
            for(location in location_model.getAllLocations(realm)){
                val distance = Location_Helpers.getDistanceBetweenCoordinates(latitude, longitude, location.latitude, location.longitude)
                if(distance < mClosestLocationDistance){
                    mClosestLocationDistance = distance
                    mCurrentLocation = location
                }
            }
            return Pair(mCurrentLocation, mClosestLocationDistance)
        }

        //Request nearby locations
        fun requestNearbyLocations(latitude: Double, longitude: Double){
            // Without a stored student nothing is requested.
            val student = Student.getStudentFromRealm()
            if(student != null){
                val location_networking = Location_Networking(student.plyo_uid)
                // The coordinates are narrowed to Float, so only about seven significant digits
                // reach the request; 37.123456789 becomes about 37.12346.
                location_networking.getNearbyLocations(latitude.toFloat(), longitude.toFloat())
            }
        }

        //Reset the downloaded locations
        fun resetDownloadedLocations(){
            // The cached added list is not cleared here; it is replaced on the next
            // getAddedLocations call.
            needs_to_update_locations_from_realm = true
            nearby_locations.clear()
            downloaded_nearby_locations = false
        }

    }

    @Ignore
    var distance_from_current_location: Double = Double.MAX_VALUE

    //Build a new location with the given fields, defaulting to this location's values
    fun copy(
        id: Int = this.id,
        name: String = this.name,
        university_name: String = this.university_name,
        website_url: String = this.website_url,
        street_address: String = this.street_address,
        city: String = this.city,
        state: String = this.state,
        image_key: String = this.image_key,
        latitude: Double = this.latitude,
        longitude: Double = this.longitude,
        radius: Float = this.radius,
        far_radius: Float = this.far_radius,
        date_modified: Date = this.date_modified
    ): RealmLocation {
        // The result is a new object that is not yet stored in Realm, and its
        // distance_from_current_location starts again at Double.MAX_VALUE.
        return RealmLocation(id, name, university_name, website_url, street_address, city, state, image_key,
            latitude, longitude, radius, far_radius, date_modified)
    }

}
