package com.caldefen.android.plyo.networking

import com.google.gson.GsonBuilder
import com.caldefen.android.plyo.toStringUTC
import com.caldefen.android.plyo.models.realm.Friend
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.FailedSessionUpload
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.networking.deserializers.FriendDeserializer
import com.caldefen.android.plyo.networking.deserializers.SessionDeserializer

import android.util.Log

import io.realm.Realm

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Session_Networking(plyo_uid: String) {
    private val service: PlyoService

    /**
     * Custom deserializers turn responses into the Realm Session and Friend models.
     */
    init {
        val plyoSessionDeserialization = GsonBuilder()
                .registerTypeAdapter(
                        Session::class.java,
                        SessionDeserializer()
                )
                .registerTypeAdapter(
                        Friend::class.java,
                        FriendDeserializer()
                )
                .create()

        this.service = Retrofit.Builder()
                .baseUrl("https://api.sample-app.example/v9/")
                .client(PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid))
                .addConverterFactory(GsonConverterFactory.create(plyoSessionDeserialization))
                .build().create(PlyoService::class.java)
    }

    fun createSession(session: Session) {
        val session_data = HashMap<String, Any?>()
        // Captured before the request so the 400 handler matches the flagged session by this
        // value, not by reading the session later.
        val startDatetime = session.startDatetime
        //need this or we won't know which location to connect the session to (on the backend)
        val plyolocation = RealmLocation.location_model.getLocation(Realm.getDefaultInstance(), session.location) ?: return
        session_data["startDatetime"] = session.startDatetime.toStringUTC()
        session_data["endDatetime"] = session.endDatetime.toStringUTC()

        val student = Student.studentFromRealm ?: return
        session_data["student_id"] = student.id

        session_data["plyo_uid"] = student.plyo_uid
        session_data["location_id"] = plyolocation.id
        session_data["current_session"] = session.currentSession


        val callback = object : Callback<Session?> {
            override fun onFailure(call: Call<Session?>?, e: Throwable?) {
                Log.e("Session Creation", "Problem calling Plyo API", e)

                /* The session failed to be created on the server

                so we store this failed session in failed_session_model and try to upload it again.
                */

                //failed_session_model will store several failed sessions
                val realm = Realm.getDefaultInstance()


                //so let's first make sure this is a valid session (and location)
                if (session.isValid && plyolocation.isValid) {
                    // Stored before the immediate retry so the upload survives if that retry also
                    // fails.
                    val failed_session_upload = FailedSessionUpload(
                            startDatetime = session.startDatetime,
                            endDatetime = session.endDatetime,
                            currentSession = session.currentSession,
                            location_id = plyolocation.id
                    )
                    FailedSessionUpload.failed_session_model.addFailedUpload(realm, failed_session_upload)

                    val student = Student.studentFromRealm ?: return
                    val session_reupload_networking = Session_Reupload_Networking(student.plyo_uid)
                    session_reupload_networking.reuploadCreatedSession(failed_session_upload)
                }

            }

            override fun onResponse(call: Call<Session?>?, response: Response<Session?>?) {
                // Only 400 deletes locally. Every other status, including server errors, reaches
                // the else branch, where a null body ends handling without changes.
                if (response?.code() == 400) {
                    //the server refused the session, so remove the flagged session locally
                    Session.removeFlaggedSession("startDatetime", startDatetime)
                } else {
                    //session was created on the server - successfully!!


                    //the response body holds the session; if it is null there is nothing to sync for this session
                    val responseSession = response?.body() ?: return
                    val realm = Realm.getDefaultInstance()


                    // The local session may already be deleted; reading an invalid Realm object
                    // throws, so it is checked first. The server copy takes the local location,
                    // then the local copy is removed so only one remains.
                    if (session.isValid) {
                        //if it is, copy the location from the local session into responseSession
                        responseSession.location = session.location

                        //delete the local session
                        Session.session_model.delSession(realm, session.id)
                    }

                    //add responseSession to realm, but only if not a duplicate session
                    if (Session.session_model.getSession(realm, responseSession.id) == null) {
                        Session.session_model.addSession(realm, responseSession)
                    }
                }
            }
        }

        service.createSession(session_data).enqueue(callback)
    }

    fun endSession(session: Session) {
        // Id 0 means the server never created it. The matching failed upload, found by start time,
        // takes the end data and is resent; without a match nothing is sent.
        if (session.id == 0) {
            //hit this case if session wasn't able to be created on the server. it was stored as a failed upload.
            val realm = Realm.getDefaultInstance()
            for (failed_upload in FailedSessionUpload.failed_session_model.getFailedUploads(realm)) {
                if (failed_upload.startDatetime == session.startDatetime) {
                    // The failed upload is a Realm object, so its fields change only within a
                    // transaction.
                    realm.beginTransaction()
                    failed_upload.endDatetime = session.endDatetime
                    failed_upload.friend_id = session.friend_id
                    failed_upload.currentSession = session.currentSession
                    failed_upload.points = session.points
                    realm.commitTransaction()

                    val student = Student.studentFromRealm ?: return
                    val session_reupload_networking = Session_Reupload_Networking(student.plyo_uid)
                    session_reupload_networking.reuploadCreatedSession(failed_upload)

                    //we can now break the for loop
                    break
                }
            }
            return
        }

        //session was created on server
        val session_data = HashMap<String, Any?>()
        // Kept for the 400 handler, which finds the flagged session by end time.
        val endDatetime = session.endDatetime
        // Without a stored student the call ends here, and nothing is sent or saved for retry.
        session_data["plyo_uid"] = Student.studentFromRealm?.plyo_uid ?: return
        // Sent as a string here, while create sends ids as numbers.
        session_data["id"] = session.id.toString()
        session_data["endDatetime"] = session.endDatetime.toStringUTC()
        session_data["current_session"] = session.currentSession


        val realm = Realm.getDefaultInstance()
        // May be null; it is used only on failure, where a null id means nothing is stored for
        // retry.
        val location_id = RealmLocation.location_model.getLocation(realm, session.location)?.id

        //send the student's total points along with the session's points
        val student_point_update = Student.studentFromRealm?.points ?: return
        session_data["points"] = student_point_update
        session_data["session_points"] = session.points

        val callback: Callback<Session?>? = object : Callback<Session?> {
            override fun onFailure(call: Call<Session?>?, e: Throwable?) {
                Log.e("Session Completion", "Problem calling Plyo API", e)

                /* The session failed to end on the server

                so we store this failed session in failed_session_model and try to upload it again.
                */

                //so let's first make sure this is a valid session
                if (session.isValid) {
                    //failed_session_model will store several failed sessions
                    val realm = Realm.getDefaultInstance()

                    location_id?.let {
                        val failed_session_upload = FailedSessionUpload(
                                id = session.id,
                                startDatetime = session.startDatetime,
                                endDatetime = session.endDatetime,
                                friend_id = session.friend_id,
                                location_id = it,
                                currentSession = session.currentSession,
                                points = session.points
                        )

                        FailedSessionUpload.failed_session_model.addFailedUpload(realm, failed_session_upload)

                        val student = Student.studentFromRealm ?: return
                        val session_reupload_networking = Session_Reupload_Networking(student.plyo_uid)

                        if (failed_session_upload.id == 0) {            //session hasn't hit the server yet
                            session_reupload_networking.reuploadCreatedSession(failed_session_upload)
                        } else {
                            session_reupload_networking.reuploadEndedSession(failed_session_upload)
                        }
                    }
                }

            }

            override fun onResponse(call: Call<Session?>?, response: Response<Session?>?) {
                // Only 400 is handled; any other response is ignored.
                if (response?.code() == 400) {
                    //the server refused the session, so remove the flagged session locally
                    Session.removeFlaggedSession("endDatetime", endDatetime)
                }
            }
        }

        service.endSession(session_data).enqueue(callback)
    }


    /**
     * Uses the plyo_uid passed in, not the stored student's.
     */
    fun makeGroupSession(callback: Callback<Friend?>, plyo_uid: String, id: Int, friend_email: String) {
        val session_data = HashMap<String, Any?>()
        session_data["plyo_uid"] = plyo_uid
        session_data["id"] = id
        session_data["friend_email"] = friend_email


        service.makeGroupSession(session_data).enqueue(callback)
    }

}
