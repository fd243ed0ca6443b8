package com.caldefen.android.plyo.models.realm.session

import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.Session_Reupload_Networking
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * id doubles as primary key and retry selector: 0 means create again, anything else means end
 * again.
 */
open class FailedSessionUpload(
        @PrimaryKey
        open var id: Int = 0, // Determines whether we should attempt to create, or end a session again
        open var startDatetime: Date = Date(),
        open var endDatetime: Date = Date(),
        open var currentSession: Boolean = true,
        open var friend_id: Int = 0,
        open var location_id: Int = 0,
        open var points: Int = -1
): RealmObject() {

    // FailedSessionUpload consists of....
    //      id: Int
    //      startDatetime: Date
    //      endDatetime: Date
    //      currentSession: Bool
    //      friend_id: Int
    //      location_id: Int
    //      points: Int

    companion object {

        val failed_session_model = FailedSessionUploadModel()

        // Retries every failed session upload stored in Realm
        fun retryFailedUploads() {

            // Sends request to recreate the session in memory to Plyo API
            val student = Student.getStudentFromRealm()
            // Without a stored student there is no plyo_uid to send, so nothing is retried.
            if (student != null) {
                val session_networking = Session_Reupload_Networking(student.plyo_uid)

                val realm = Realm.getDefaultInstance()
                for (session in failed_session_model.getFailedUploads(realm)) {
                    // id 0 marks a failed create, so the create is resent; any other id resends
                    // the end of that session.
                    if (session.id == 0) {
                        session_networking.reuploadCreatedSession(session)
                    } else {
                        session_networking.reuploadEndedSession(session)
                    }
                }
            }
        }
    }

}
