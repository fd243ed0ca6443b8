/*
 * Sends student profile updates and review checks to the Plyo server through one Retrofit service,
 * built in the constructor with an auth client for the given plyo_uid and a plain Gson converter.
 * Each method puts student_id, plyo_uid and usually one more field into a HashMap body and
 * enqueues the call, so it returns before the server answers. Some methods take the ids from their
 * arguments, while updateDateOfBirth and updateGender read the stored Student from Realm and hand
 * the caller's callback straight to Retrofit. The internal callbacks log failures, the
 * notifications answer is written back to Realm, and the two retrieve methods can trigger review
 * prompts on the app object.
 */
package com.caldefen.android.plyo.networking.student_networking

import android.util.Log
import com.google.gson.GsonBuilder
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.PlyoHashAuthInterceptor
import com.caldefen.android.plyo.networking.PlyoService
import com.caldefen.android.plyo.networking.parser_classes.DateOfBirth
import com.caldefen.android.plyo.networking.parser_classes.Gender
import com.caldefen.android.plyo.toStringUTC
import io.realm.Realm
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date
import java.util.HashMap

/**
 * A new instance builds a new Retrofit service, so creating one per call repeats the client setup.
 */
class Student_Networking(plyo_uid: String)
{
    /*--------------------------------------- Properties ---------------------------------------*/

    private val service: PlyoService



    /*--------------------------------------- Constructor --------------------------------------*/

    init
    {
        // No type adapters are registered, so response bodies are read with Gson's default
        // field-name mapping.
        val gson_updating_student = GsonBuilder().create()

        // Every request is signed by the auth client for the constructor's plyo_uid, which need
        // not match the plyo_uid a method puts in its body.
        this.service = Retrofit.Builder()
                .baseUrl("https://app-server.example/v10/")
                .client(PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid))
                .addConverterFactory(GsonConverterFactory.create(gson_updating_student))
                .build()
                .create(PlyoService::class.java)
    }



    /*--------------------------------------- Functions ----------------------------------------*/

    fun updateStudentFCMToken(id: Int, plyo_uid: String, fcm_token: String)
    {
        // The map is serialized by Gson as the JSON request body, so its keys must be the server's
        // field names; values mix Int and String, hence Any.
        val hash_map = HashMap<String, Any>()
        hash_map["student_id"] = id
        hash_map["plyo_uid"] = plyo_uid
        hash_map["fcm_token"] = fcm_token

        // Enqueued calls run off the calling thread, and on Android, Retrofit delivers these
        // callbacks on the main thread.
        service.updateStudentFCMToken(hash_map).enqueue(object : Callback<Void>
        {
            // This callback's parameters are nullable, unlike the other callbacks here, which is
            // why onResponse checks response for null.
            override fun onFailure(call: Call<Void>?, t: Throwable?)
            {
                Log.e("Update Student", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<Void>?, response: Response<Void>?)
            {
                // A non-2xx answer falls through silently and is not logged, so only transport
                // failures reach the log.
                if(response != null && response.isSuccessful)
                {
                    // OKAY - Successfully updated student's FCM Token on Plyo Server
                }
            }
        })
    }


    fun updateStudentDateLastPromptedForReview(id: Int, plyo_uid: String, date_last_prompted_for_review: Date)
    {
        val hash_map = HashMap<String, Any>()
        hash_map["student_id"] = id
        hash_map["plyo_uid"] = plyo_uid
        // The Date is turned into a string with toStringUTC before Gson sees it, so the server
        // gets that text rather than Gson's own Date format.
        hash_map["date_last_prompted_for_review"] = date_last_prompted_for_review.toStringUTC()

        service.updateStudentDateLastPromptedForReview(hash_map).enqueue(object : Callback<Void>
        {
            override fun onFailure(call: Call<Void>, t: Throwable)
            {
                Log.e("Update Student", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>)
            {
                if(response.isSuccessful)
                {
                }
            }
        })
    }


    /**
     * Only the two ids are sent; the endpoint itself marks the review as completed.
     */
    fun updateStudentHasCompletedReview(id: Int, plyo_uid: String)
    {
        val hash_map = HashMap<String, Any>()
        hash_map["student_id"] = id
        hash_map["plyo_uid"] = plyo_uid

        service.updateStudentHasCompletedReview(hash_map).enqueue(object : Callback<Void>
        {
            override fun onFailure(call: Call<Void>, t: Throwable)
            {
                Log.e("Update Student", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>)
            {
                if(response.isSuccessful)
                {
                }
            }
        })
    }


    fun updateStudentNotificationsAllowed(student: Student, notifications_allowed: Boolean)
    {
        val hash_map = HashMap<String, Any>()
        // The ids come from the passed student, but the write-back below updates whichever student
        // is stored in Realm.
        hash_map["student_id"] = student.id
        hash_map["plyo_uid"] = student.plyo_uid
        hash_map["notifications_allowed"] = notifications_allowed

        service.updateStudentNotificationsAllowed(hash_map).enqueue(object : Callback<NotificationsAllowed>
        {
            override fun onFailure(call: Call<NotificationsAllowed>, t: Throwable)
            {
                Log.e("Update Student", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<NotificationsAllowed>, response: Response<NotificationsAllowed>)
            {
                // Retrofit gives a null body for non-2xx answers, so only a successful reply
                // changes local data, and it stores the server's value rather than the requested
                // one.
                if(response.body() != null)
                {
                    // Updating local student notifications allowed to match what is in Plyo API
                    val realm = Realm.getDefaultInstance()
                    val local_student = Student.getStudentFromRealm()
                    if(local_student != null)
                    {
                        // Realm requires changes to a managed object to happen inside a write
                        // transaction, otherwise the assignment throws.
                        realm.beginTransaction()
                        // The !! depends on the null check above, because body() returns the same
                        // parsed object on each call.
                        local_student.notifications_allowed = response.body()!!.notifications_allowed
                        realm.commitTransaction()
                    }
                    // This close matches getDefaultInstance above and runs whether or not a stored
                    // student was found.
                    realm.close()
                }
            }
        })
    }


    fun updateDateOfBirth(date_of_birth: String, callback: Callback<DateOfBirth>)
    {
        // With no stored student, nothing is sent and the callback is never called, so the caller
        // gets no answer at all.
        val local_student = Student.getStudentFromRealm()

        if(local_student != null)
        {
            val hash_map = HashMap<String, Any>()
            hash_map["student_id"] = local_student.id
            hash_map["plyo_uid"] = local_student.plyo_uid
            hash_map["date_of_birth"] =  date_of_birth

            // Success and failure both go only to the caller's callback, and this class adds no
            // logging.
            service.updateDateOfBirth(hash_map).enqueue(callback)
        }
    }


    /**
     * This method works like updateDateOfBirth but sends the gender field and parses a Gender
     * reply.
     */
    fun updateGender(gender: String, callback: Callback<Gender>)
    {
        val local_student = Student.getStudentFromRealm()

        if(local_student != null)
        {
            val hash_map = HashMap<String, Any>()
            hash_map["student_id"] = local_student.id
            hash_map["plyo_uid"] = local_student.plyo_uid
            hash_map["gender"] =  gender

            service.updateGender(hash_map).enqueue(callback)
        }
    }


    /**
     * The server answers whether this student has redemptions waiting for a review, and a true
     * answer shows the redemption prompt.
     */
    fun retrieveStudentHasRedemptionsForReview(id: Int, plyo_uid: String)
    {
        val hash_map = HashMap<String, Any>()
        hash_map["student_id"] = id
        hash_map["plyo_uid"] = plyo_uid

        service.retrieveStudentHasRedemptionsForReview(hash_map).enqueue(object: Callback<HasRedemptionsForReview>
        {
            override fun onFailure(call: Call<HasRedemptionsForReview>, t: Throwable)
            {
                Log.e("Has Redemptions", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<HasRedemptionsForReview>, response: Response<HasRedemptionsForReview>)
            {
                // Only a successful answer that has redemptions for review shows the prompt.
                if(response.body()?.has_redemptions_for_review == true)
                {
                    // This runs on the callback thread through the static mCaldeFen reference.
                    CaldeFen.mCaldeFen.showRedemptionAppReviewPrompt()
                }
            }
        })
    }
    /**
     * This is the group-session counterpart, and a true answer shows the add-friend prompt
     * instead.
     */
    fun retrieveStudentHasGroupSessionsForReview(id: Int, plyo_uid: String)
    {
        val hash_map = HashMap<String, Any>()
        hash_map["student_id"] = id
        hash_map["plyo_uid"] = plyo_uid

        service.retrieveStudentHasGroupSessionsForReview(hash_map).enqueue(object: Callback<HasGroupSessionsForReview>
        {
            override fun onFailure(call: Call<HasGroupSessionsForReview>, t: Throwable)
            {
                Log.e("Has Sessions", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<HasGroupSessionsForReview>, response: Response<HasGroupSessionsForReview>)
            {
                // As above, only a successful answer that has group sessions for review shows it.
                if(response.body()?.has_group_sessions_for_review == true)
                {
                    CaldeFen.mCaldeFen.showAddFriendAppReviewPrompt()
                }
            }
        })
    }
}
