/*
 * Resends session uploads that earlier failed, with one path for a created session and one for an
 * ended session, through a Retrofit service built for the given plyo_uid. Each method fills a map
 * from the failed record and the stored Student, then sends it asynchronously. The callback
 * decides the fate of the stored FailedSessionUpload, always looked up by its start datetime. A
 * success deletes it, and so does a 404 on the ended path. A 400 deletes it and also removes a
 * flagged Session. Network failures and other codes only log or do nothing, leaving the record in
 * place.
 */
package com.caldefen.android.plyo.networking

import android.util.Log
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.FailedSessionUpload
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.toStringUTC
import io.realm.Realm
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Session_Reupload_Networking(plyo_uid : String) {

    /**
     * Built once per instance against version 9 of the API, with an HTTP client from
     * PlyoHashAuthInterceptor for this uid; Gson turns response bodies into Session objects.
     */
    private val service: PlyoService = Retrofit.Builder()
        .baseUrl("https://plyo.herokuapp.com/v9/")
        .client(PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PlyoService::class.java)

    fun reuploadCreatedSession(failed_session: FailedSessionUpload) {
        // Copied now because the callback runs later and uses this value as the key for deleting
        // the failure record.
        val localStartDatetime = failed_session.startDatetime

        val session_callback = object : Callback<Session> {
            override fun onFailure(call: Call<Session>, t: Throwable) {
                Log.e("Session Create Reupload", "Problem calling Plyo API", t)
            }
            override fun onResponse(call: Call<Session>, response: Response<Session>) {
                if (response != null) {
                    if (response.isSuccessful) {
                        // Accepted by the server, so the pending record is no longer needed.
                        FailedSessionUpload.failed_session_model.delFailedUpload(Realm.getDefaultInstance(), localStartDatetime)
                    } else if (response.code() == 400) {
                        // A 400 ends the retries: the record is dropped and the flagged local
                        // session is removed, matched on its start datetime.
                        FailedSessionUpload.failed_session_model.delFailedUpload(Realm.getDefaultInstance(), localStartDatetime)
                        Session.removeFlaggedSession( "startDatetime", localStartDatetime)
                    }
                }
            }
        }


        // With no Student stored, nothing is sent and the failure record stays for another
        // attempt.
        Student.getStudentFromRealm()?.let {
            val map: MutableMap<String, Any> = HashMap()
            // Both datetimes go out as UTC strings from toStringUTC.
            map["startDatetime"] = toStringUTC(failed_session.startDatetime)
            map["endDatetime"] = toStringUTC(failed_session.endDatetime)
            map["student_id"] = it.id
            map["plyo_uid"] = it.plyo_uid
            // "points" carries the student's running total, while "session_points" below carries
            // this session's own points.
            map["points"] = it.points
            map["location_id"] = failed_session.location_id
            map["friend_id"] = failed_session.friend_id
            map["current_session"] = failed_session.currentSession
            map["session_points"] = failed_session.points
            service.reuploadCreatedSession(map).enqueue(session_callback)
        }
    }

    fun reuploadEndedSession(failed_session: FailedSessionUpload) {
        val localStartDatetime = failed_session.startDatetime
        val localEndDatetime = failed_session.endDatetime

        val session_callback = object : Callback<Session> {
            override fun onFailure(call: Call<Session>, t: Throwable) {
                Log.e("Session End Reupload", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<Session>, response: Response<Session>) {
                if (response != null) {
                    // A 404 is handled the same as success, so the record is deleted and not
                    // retried.
                    if (response.isSuccessful || response.code() == 404) {
                        val realm = Realm.getDefaultInstance()
                        // Realm's isValid is false once the managed object has been deleted or its
                        // Realm closed, and then deletion is skipped.
                        if (failed_session.isValid) {
                            FailedSessionUpload.failed_session_model.delFailedUpload(realm, localStartDatetime)
                        }
                    } else if (response.code() == 400) {
                        FailedSessionUpload.failed_session_model.delFailedUpload(Realm.getDefaultInstance(), localStartDatetime)
                        // The flagged session is matched on its end datetime here, while the
                        // create path matches on start.
                        Session.removeFlaggedSession( "endDatetime", localEndDatetime)
                    }
                }
            }
        }

        Student.getStudentFromRealm()?.let {
            val map: MutableMap<String, Any> = HashMap()
            map["plyo_uid"] = it.plyo_uid
            // The ended session is named by its server id, not by its start time as on the create
            // path.
            map["id"] = failed_session.id
            map["endDatetime"] = toStringUTC(failed_session.endDatetime)
            map["current_session"] = failed_session.currentSession
            map["session_points"] = failed_session.points
            map["points"] = it.points
            service.reuploadEndedSession(map).enqueue(session_callback)
        }
    }
}
