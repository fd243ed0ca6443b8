package com.caldefen.android.plyo.models.realm

import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.networking.University_Networking
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every parameter has a default so Realm gets the no-argument constructor it requires.
 */
open class University(
        @PrimaryKey
        open var id: Int = 0,
        open var name: String = "University",
        open var firebase_property: Boolean = false
): RealmObject() {

    // Universities consists of....
    //      id: Int
    //      name: String
    //      firebase_property: Boolean

    @Ignore
    var banner_image_key: String = ""

    /**
     * Companion state is shared process-wide: the cached list and the in-flight flag together stop
     * duplicate GET requests.
     */
    companion object {

        val university_model: UniversityInterface = UniversityModel()

        // Universities available to the student
        var universities = ArrayList<University>()
        var isSendingGetUniversitiesRequest = false

        // Handles retrieving the student University from Realm
        fun getMyUniversityFromRealm(): University? {
            // Returns the first stored University, or null when none is stored.
            val realm = Realm.getDefaultInstance()
            return university_model.getUniversity(realm)
        }

        // Handles getting all the valid universities to redirect to
        fun requestGetUniversities() {

            // Checks to see if request has been made already or if universities exist
            if (isSendingGetUniversitiesRequest || universities.size != 0) {
                // Returns early while a request is in flight or once a list is cached, so a
                // fetched list is never fetched again.
                return
            }
            // Set before the call so repeated calls during the request return early.
            isSendingGetUniversitiesRequest = true

            // Reloads once the call to GET Universities is done
            val callback = object : Callback<List<University>> {
                override fun onFailure(call: Call<List<University>>?, t: Throwable?) {
                    Log.e("Get Universities", "Problem calling Plyo API", t)
                    // Clearing the flag on failure lets a later call try again.
                    isSendingGetUniversitiesRequest = false
                }

                override fun onResponse(call: Call<List<University>>?, response: Response<List<University>>?) {
                    // Only replace the list when the call succeeded with a body
                    val body = response?.body()
                    // An error status or missing body keeps the previous list, so an empty cache
                    // is fetched again next time.
                    if (response?.isSuccessful == true && body != null) {
                        universities = ArrayList(body)
                        CaldeFen.mCaldeFen.reloadUniversitySelectorActivity()
                    }

                    // Cleared on every response, successful or not.
                    isSendingGetUniversitiesRequest = false
                }
            }

            // GET Universities code
            University_Networking().getUniversities(callback)
        }
    }

    /**
     * Builds a new unmanaged University; banner_image_key is not carried over.
     */
    fun copy(id: Int = this.id, name: String = this.name, firebase_property: Boolean = this.firebase_property): University {
        return University(id, name, firebase_property)
    }

    // Adds the university along with the user property to differentiate points based on university
    fun addUniversitySegmentToFirebase() {

        // Adds the analytics property to Firebase
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(CaldeFen.mCaldeFen)
        mFirebaseAnalytics.setUserProperty("University", this.name)

        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // Realm only allows changing a managed object inside a write transaction.
        this.firebase_property = true
        realm.commitTransaction()
    }

}
