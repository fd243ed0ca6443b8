/*
 * Brings an app's Realm database schema from the version stored in the file up to the newest
 * layout, one version at a time. Realm hands migrate a DynamicRealm when it opens a file with an
 * older schema version. Each if-block handles one version and raises a local counter, so the next
 * block runs too, and an old file passes through every later step in ascending order. Almost every
 * step checks whether a class or field already exists before it creates or removes it. Most new
 * fields keep the value that addField gives them, and a few steps use transform to fill values
 * into existing objects.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import java.util.Date

/**
 * Holds no fields; the only state during a migration is the local version counter inside migrate.
 */
class PlyoMigration : RealmMigration {

    /**
     * Blocks are plain ifs in ascending order, not else-ifs, so one call can run many of them.
     * Example: oldVersion 18 runs block 18, which sets version to 19, then block 19, then block
     * 20, then block 21. oldVersion 0 runs every block. The blocks must stay in this order; a
     * block placed before the one that raises the counter to its number would never run.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // DynamicRealm exposes an editable schema
        val schema = realm.schema
        // The counter must be a var because each block advances it. Later blocks read it to decide
        // whether their step still applies.
        var version = oldVersion.toInt()

        // Migrate to version 1: Add location table
        if (version == 0) {

            // Create Location if it doesn't exist already
            var locationSchema = schema.get("RealmLocation")
            // The class is built only when it is absent. If RealmLocation already exists, it is
            // reused, and only the far_radius check below can change it.
            if (locationSchema == null) {
                locationSchema = schema.create("RealmLocation")
                // The id is an Int primary key. Every other field is REQUIRED, so a stored value
                // can never be null.
                locationSchema.addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String::class.java, FieldAttribute.REQUIRED)
                    .addField("website_url", String::class.java, FieldAttribute.REQUIRED)
                    .addField("address", String::class.java, FieldAttribute.REQUIRED)
                    .addField("location_image_key", String::class.java, FieldAttribute.REQUIRED)
                    .addField("latitude", Double::class.java, FieldAttribute.REQUIRED)
                    .addField("longitude", Double::class.java, FieldAttribute.REQUIRED)
                    .addField("radius", Float::class.java, FieldAttribute.REQUIRED)
                    .addField("far_radius", Float::class.java, FieldAttribute.REQUIRED)
            }

            // Add far_radius
            if (locationSchema != null && !locationSchema.hasField("far_radius")) {
                // This only adds far_radius to a RealmLocation that existed without it. A class
                // created just above already has the field, so hasField is true and nothing is
                // added.
                locationSchema.addField("far_radius", Float::class.java, FieldAttribute.REQUIRED)
            }

            // The counter is raised even when nothing changed, so block 1 runs next in the same
            // call.
            version++
        }

        // Migrate to version 2: Add MerchantProfileClickedRecord table, Add fcm_token and survey_response to Student
        if (version == 1) {

            // The record class is created only if missing. It holds an Int primary key and one
            // required Date.
            var profileClickedSchema = schema.get("MerchantProfileClickedRecord")
            if (profileClickedSchema == null) {
                profileClickedSchema = schema.create("MerchantProfileClickedRecord")
                profileClickedSchema.addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("date_new", Date::class.java, FieldAttribute.REQUIRED)
            }

            // If the Student class is absent, both additions are skipped, but the counter still
            // advances to 2.
            val studentSchema = schema.get("Student")
            if (studentSchema != null) {
                if (!studentSchema.hasField("fcm_token")) {
                    studentSchema.addField("fcm_token", String::class.java, FieldAttribute.REQUIRED)
                }
                if (!studentSchema.hasField("survey_response")) {
                    studentSchema.addField(
                        "survey_response",
                        String::class.java,
                        FieldAttribute.REQUIRED
                    )
                }
            }
            version++
        }

        // Migrate to version 3, recreating the Location fields as required and adding location to Session
        if (version == 2) {
            // If RealmLocation is absent, every rebuild below is skipped, and the step still
            // counts as done.
            val locationSchema = schema.get("RealmLocation")

            if (locationSchema != null) {
                // The rebuild has four steps: add a REQUIRED temporary field, copy each object's
                // old value into it through transform, remove the old field, then rename the
                // temporary one. The copy must run while both fields exist. The removal must come
                // before the rename, or the two names would clash.
                locationSchema.addField("new_name", String::class.java, FieldAttribute.REQUIRED)
                    .transform { location -> location.setString("new_name", location.getString("name")) }
                    .removeField("name").renameField("new_name", "name")
                // Same four-step rebuild for website_url: values are copied, not reset.
                locationSchema.addField("new_website_url", String::class.java,FieldAttribute.REQUIRED)
                    .transform { location -> location.setString("new_website_url", location.getString("website_url"))}
                    .removeField("website_url").renameField("new_website_url", "website_url")
                // Same rebuild for address. The step to version 21 later renames this field to
                // street_address.
                locationSchema.addField("new_address", String::class.java, FieldAttribute.REQUIRED)
                    .transform { location -> location.setString("new_address", location.getString("address"))}
                    .removeField("address").renameField("new_address", "address")
                // Same rebuild for location_image_key. The step to version 21 later renames it to
                // image_key.
                locationSchema.addField("new_location_image_key", String::class.java, FieldAttribute.REQUIRED)
                    .transform { location -> location.setString("new_location_image_key", location.getString("location_image_key"))}
                    .removeField("location_image_key").renameField("new_location_image_key", "location_image_key")
                // An Int value (which the dynamic API hands back as a Long) is converted to Double,
                // and a Double, as the step to version 1 creates it, is copied as it is.
                locationSchema.addField("new_latitude", Double::class.java, FieldAttribute.REQUIRED)
                    .transform { location ->
                        when (location.get<Any?>("latitude")) {
                            is Long -> location.setDouble("new_latitude", location.getInt("latitude").toDouble())
                            is Double -> location.setDouble("new_latitude", location.getDouble("latitude"))
                        }
                    }
                    .removeField("latitude").renameField("new_latitude", "latitude")
                // Same rule as latitude: Int values are converted and Double values copied.
                locationSchema.addField("new_longitude", Double::class.java, FieldAttribute.REQUIRED)
                    .transform { location ->
                        when (location.get<Any?>("longitude")) {
                            is Long -> location.setDouble("new_longitude", location.getInt("longitude").toDouble())
                            is Double -> location.setDouble("new_longitude", location.getDouble("longitude"))
                        }
                    }
                    .removeField("longitude").renameField("new_longitude", "longitude")
                // Radius is copied as a Float with no type check, unlike latitude and longitude
                // above. If the value stored under latitude or longitude is neither a Long nor a
                // Double, neither branch runs, and the new field keeps the value addField gave it.
                locationSchema.addField("new_radius", Float::class.java, FieldAttribute.REQUIRED)
                    .transform { location -> location.setFloat("new_radius", location.getFloat("radius"))}
                    .removeField("radius").renameField("new_radius", "radius")
                // far_radius gets the same Float rebuild. It exists here either from creation in
                // block 0 or from the hasField check there.
                locationSchema.addField("new_far_radius", Float::class.java, FieldAttribute.REQUIRED)
                    .transform { location -> location.setFloat("new_far_radius", location.getFloat("far_radius"))}
                    .removeField("far_radius").renameField("new_far_radius","far_radius")
            }

            // Raising the counter here, before the Session change, does not skip that change. The
            // Session code below is not gated on version, so it still runs as part of this block.
            version++

            val sessionSchema = schema.get("Session")
            if (sessionSchema != null) {
                if (!sessionSchema.hasField("location")) {
                    // location on Session is a plain required String, not a link to the
                    // RealmLocation class.
                    sessionSchema.addField("location", String::class.java, FieldAttribute.REQUIRED)
                }
            }
        }

        // Migrate to version 4, add Universities
        if (version == 3) {
            // University is built only if it is missing. An existing class is left unchanged, and
            // the counter still advances.
            val universitySchema = schema.get("University")
            if (universitySchema == null) {
                val locationSchema = schema.get("RealmLocation")
                // locations is a list of links to RealmLocation objects, using the schema fetched
                // just above. allowed_emails is a list of plain strings. Both are removed again by
                // later steps.
                val university = schema.create("University")
                university.addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String::class.java, FieldAttribute.REQUIRED)
                    .addField("email_provider", String::class.java, FieldAttribute.REQUIRED)
                    .addField("logo_image_key", String::class.java, FieldAttribute.REQUIRED)
                    .addField("banner_image_key", String::class.java, FieldAttribute.REQUIRED)
                    .addRealmListField("locations", locationSchema)
                    .addRealmListField("allowed_emails", String::class.java)
            }
            // The counter moves to 4 so the date_modified step runs next.
            version ++
        }

        // Migrate to version 5, add date_modified to Locations
        if (version == 4) {
            val locationSchema = schema.get("RealmLocation")
            if (locationSchema != null && !locationSchema.hasField("date_modified")) {
                // Existing locations get the value addField gives a new required Date. No
                // transform fills them.
                locationSchema.addField("date_modified", Date::class.java, FieldAttribute.REQUIRED)
            }
            version ++
        }

        // Migrate to version 6, add geofence_triggered to Session object
        if (version == 5) {
            val sessionSchema = schema.get("Session")
            if (sessionSchema != null && !sessionSchema.hasField("geofence_triggered")) {
                // geofence_triggered is dropped again in the step to version 21.
                sessionSchema.addField("geofence_triggered", Boolean::class.java, FieldAttribute.REQUIRED)
            }
            version ++
        }

        // Migrate to version 7, add SessionLimit object
        if (version == 6) {
            val sessionLimit = schema.get("SessionLimit")
            if (sessionLimit == null) {
                // SessionLimit uses a String id as its primary key, marked REQUIRED as well, plus
                // the time of the last notification.
                schema.create("SessionLimit")
                    .addField("id", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                    .addField("last_notification", Date::class.java, FieldAttribute.REQUIRED)
            }
            version ++
        }

        // Migrate to version 8, add firebase_property to University object
        if (version == 7) {
            val universitySchema = schema.get("University")
            if (universitySchema != null && !universitySchema.hasField("firebase_property")) {
                // Existing universities receive the value that addField gives a new Boolean, since
                // no transform sets it.
                universitySchema.addField("firebase_property", Boolean::class.java, FieldAttribute.REQUIRED)
            }
            version ++
        }

        // Migrate to version 9, add FailedSessionUpload object
        if (version == 8) {
            val failedSessionUpload = schema.get("FailedSessionUpload")
            if (failedSessionUpload == null) {
                // friend_id and location_id are plain Int columns, not links to other classes.
                // Nothing enforces that the ids they hold exist.
                schema.create("FailedSessionUpload")
                    .addField("id", Int::class.java, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                    .addField("startDatetime", Date::class.java, FieldAttribute.REQUIRED)
                    .addField("endDatetime", Date::class.java, FieldAttribute.REQUIRED)
                    .addField("currentSession", Boolean::class.java, FieldAttribute.REQUIRED)
                    .addField("friend_id", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("location_id", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("points", Int::class.java, FieldAttribute.REQUIRED)
            }
            version ++
        }

        // Migrate to version 10, add referral_code & has_been_referred to Student object
        if (version == 9) {
            val studentSchema = schema.get("Student")
            if (studentSchema != null) {
                // The two Student fields are checked separately, so a schema that already has one
                // of them gains only the other.
                if (!studentSchema.hasField("referral_code")) {
                    studentSchema.addField("referral_code", String::class.java, FieldAttribute.REQUIRED)
                }
                if (!studentSchema.hasField("has_been_referred")) {
                    studentSchema.addField("has_been_referred", Boolean::class.java, FieldAttribute.REQUIRED)
                }
            }
            version ++
        }

        // Migrate to version 11, add date_created to Student
        if (version == 10) {
            val studentSchema = schema.get("Student")
            if (studentSchema != null && !studentSchema.hasField("date_created")) {
                // date_created is added without a transform, so existing students keep the value
                // that addField gave them.
                studentSchema.addField("date_created", Date::class.java, FieldAttribute.REQUIRED)
            }
            version ++
        }

        // Migrate to version 12, add plyo_uid to Student object
        if (version == 11) {
            val studentSchema = schema.get("Student")
            if (studentSchema != null && !studentSchema.hasField("plyo_uid")) {
                // plyo_uid is a required String added without a transform.
                studentSchema.addField("plyo_uid", String::class.java, FieldAttribute.REQUIRED)
            }
            version ++
        }

        // Migrate to version 13, add a locations_to_be_updated field to University object
        if (version == 12) {
            val uniSchema = schema.get("University")
            if (uniSchema != null && !uniSchema.hasField("locations_to_be_updated")) {
                // locations_to_be_updated is removed again in the step to version 21.
                uniSchema.addField("locations_to_be_updated", Int::class.java, FieldAttribute.REQUIRED)
            }
            version ++
        }

        // Migrate to version 14, remove survey_response and add has_completed welcome
        if (version == 13) {
            val studentSchema = schema.get("Student")
            if (studentSchema != null ) {
                if (studentSchema.hasField("survey_response")) {
                    // Removing survey_response discards every stored answer. The field was added
                    // in the step to version 2.
                    studentSchema.removeField("survey_response")
                }
                if (!studentSchema.hasField("has_completed_welcome")) {
                    // The transform sets true on every Student that exists at migration time. This
                    // field is removed again in the step to version 21.
                    studentSchema.addField("has_completed_welcome", Boolean::class.java, FieldAttribute.REQUIRED).transform { student -> student.setBoolean("has_completed_welcome", true )}
                }
            }
            version ++
        }

        // Migrate to version 15, add date_last_prompted_for_review field to Student object
        if (version == 14) {
            val studentSchema = schema.get("Student")
            if (studentSchema != null && !studentSchema.hasField("date_last_prompted_for_review")) {
                // The new Date field gets no transform, so existing students keep the value from
                // addField.
                studentSchema.addField("date_last_prompted_for_review", Date::class.java, FieldAttribute.REQUIRED)
            }
            version ++
        }

        // Migrate to version 16, no schema changes
        if (version == 15) {
            // No schema change is made, but the counter must still advance, or block 16 and every
            // block after it would be skipped.
            version ++
        }

        // Migrate to version 17, add has_completed_review field to Student object
        if (version == 16) {
            val studentSchema = schema.get("Student")
            if (studentSchema != null && !studentSchema.hasField("has_completed_review")) {
                // has_completed_review is a required Boolean with no transform for existing rows.
                studentSchema.addField("has_completed_review", Boolean::class.java, FieldAttribute.REQUIRED)
            }
            version ++
        }

        // Migrate to version 18, add add_friend_placeholder field to University object
        if (version == 17) {
            val universitySchema = schema.get("University")
            if (universitySchema != null && !universitySchema.hasField("add_friend_placeholder")) {
                // Every existing University gets the literal placeholder text. The field is
                // removed in the step to version 21.
                universitySchema.addField("add_friend_placeholder", String::class.java, FieldAttribute.REQUIRED)
                    .transform { university -> university.setString("add_friend_placeholder", ".edu email address")}
            }
            version ++
        }

        // Migrate to version 19, remove locations from University and add advertiser_id and location_tag fields to RealmLocation object
        if (version == 18) {
            val universitySchema = schema.get("University")
            if (universitySchema != null && universitySchema.hasField("locations")) {
                // Removing the link list drops only the University-to-location links. The
                // RealmLocation objects themselves stay in the file.
                universitySchema.removeField("locations")
            }
            val locationSchema = schema.get("RealmLocation")
            if (locationSchema != null) {
                if (!locationSchema.hasField("advertiser_id")) {
                    // advertiser_id and location_tag are removed again in the step to version 21.
                    locationSchema.addField("advertiser_id", Int::class.java, FieldAttribute.REQUIRED)
                }
                if (!locationSchema.hasField("location_tag")) {
                    locationSchema.addField("location_tag", String::class.java, FieldAttribute.REQUIRED)
                }
            }
            version++
        }

        // Migrate to version 20, add notifications_allowed field to Student object
        if (version == 19) {
            val studentSchema = schema.get("Student")
            if (studentSchema != null && !studentSchema.hasField("notifications_allowed")) {
                // notifications_allowed gets no transform, so existing students keep the value
                // that addField gives a new required Boolean.
                studentSchema.addField("notifications_allowed", Boolean::class.java, FieldAttribute.REQUIRED)
            }
            version++
        }

        // Migrate to version 21, multiple changes
        if (version == 20) {
            // All six classes are looked up before any change. A null for DailyExercise or
            // ActivityStat means that class gets created further down.
            val studentSchema = schema.get("Student")
            val sessionSchema = schema.get("Session")
            val locationSchema = schema.get("RealmLocation")
            val universitySchema = schema.get("University")
            val dailyExerciseSchema = schema.get("DailyExercise")
            val activityStatSchema = schema.get("ActivityStat")

            if (studentSchema != null) {
                if (!studentSchema.hasField("first_name")) {
                    studentSchema.addField("first_name", String::class.java, FieldAttribute.REQUIRED)
                }
                if (!studentSchema.hasField("last_name")) {
                    studentSchema.addField("last_name", String::class.java, FieldAttribute.REQUIRED)
                }
                if (!studentSchema.hasField("date_of_birth")) {
                    studentSchema.addField("date_of_birth", Date::class.java, FieldAttribute.REQUIRED)
                }
                if (!studentSchema.hasField("gender")) {
                    studentSchema.addField("gender", String::class.java, FieldAttribute.REQUIRED)
                }
                if (!studentSchema.hasField("brand_achievements_on")) {
                    // Existing students get brand and goal achievements switched on, rather than
                    // the value that addField alone would give.
                    studentSchema.addField("brand_achievements_on", Boolean::class.java, FieldAttribute.REQUIRED)
                        .transform { student -> student.setBoolean("brand_achievements_on", true )}
                }
                if (!studentSchema.hasField("goal_achievements_on")) {
                    studentSchema.addField("goal_achievements_on", Boolean::class.java, FieldAttribute.REQUIRED)
                        .transform { student -> student.setBoolean("goal_achievements_on", true )}
                }
                if (!studentSchema.hasField("onboarding_stage")) {
                    // Existing students are marked with onboarding_stage "completed". Students
                    // added later get whatever value the app writes.
                    studentSchema.addField("onboarding_stage", String::class.java, FieldAttribute.REQUIRED)
                        .transform { student -> student.setString("onboarding_stage", "completed")}
                }
                if (!studentSchema.hasField("profile_image_key")) {
                    studentSchema.addField("profile_image_key", String::class.java, FieldAttribute.REQUIRED)
                }

                // Each removal below discards that field's data for every Student.
                // has_completed_welcome goes away here even though the step to version 14 had just
                // filled it.
                if (studentSchema.hasField("promocodes")) {
                    studentSchema.removeField("promocodes")
                }
                if (studentSchema.hasField("sessions")) {
                    studentSchema.removeField("sessions")
                }
                if (studentSchema.hasField("friends")) {
                    studentSchema.removeField("friends")
                }
                if (studentSchema.hasField("has_completed_welcome")) {
                    studentSchema.removeField("has_completed_welcome")
                }
                if (studentSchema.hasField("firebase_uid")) {
                    studentSchema.removeField("firebase_uid")
                }
            }

            if (sessionSchema != null) {
                // The two new Session flags get no transform, so existing sessions keep the value
                // from addField.
                if (!sessionSchema.hasField("hasShownAddFriendAttempt")) {
                    sessionSchema.addField("hasShownAddFriendAttempt", Boolean::class.java, FieldAttribute.REQUIRED)
                }
                if (!sessionSchema.hasField("isSyncedWithServer")) {
                    sessionSchema.addField("isSyncedWithServer", Boolean::class.java, FieldAttribute.REQUIRED)
                }

                // geofence_triggered, added in the step to version 6, is dropped together with its
                // data.
                if (sessionSchema.hasField("geofence_triggered")) sessionSchema.removeField("geofence_triggered")
            }

            if (locationSchema != null) {
                if (!locationSchema.hasField("university_name")) {
                    locationSchema.addField("university_name", String::class.java, FieldAttribute.REQUIRED)
                }
                if (locationSchema.hasField("address")) {
                    // renameField keeps the stored values. A remove-then-add would have lost them.
                    locationSchema.renameField("address", "street_address")
                }
                if (!locationSchema.hasField("city")) {
                    locationSchema.addField("city", String::class.java, FieldAttribute.REQUIRED)
                }
                if (!locationSchema.hasField("state")) {
                    locationSchema.addField("state", String::class.java, FieldAttribute.REQUIRED)
                }
                if (locationSchema.hasField("location_image_key")) {
                    // This renames the field that the step to version 3 rebuilt. Image keys keep
                    // their values under the new name.
                    locationSchema.renameField("location_image_key", "image_key")
                }
                if (locationSchema.hasField("location_tag")) {
                    locationSchema.removeField("location_tag")
                }
                // advertiser_id and location_tag were added in the step to version 19 and are
                // discarded here.
                if (locationSchema.hasField("advertiser_id")) {
                    locationSchema.removeField("advertiser_id")
                }
            }

            // For a University built by the step to version 4, these removals, together with the
            // earlier locations removal, leave only id, name and firebase_property.
            if (universitySchema != null) {
                if (universitySchema.hasField("locations_to_be_updated")) {
                    universitySchema.removeField("locations_to_be_updated")
                }
                if (universitySchema.hasField("allowed_emails")) {
                    universitySchema.removeField("allowed_emails")
                }
                if (universitySchema.hasField("add_friend_placeholder")) {
                    universitySchema.removeField("add_friend_placeholder")
                }
                if (universitySchema.hasField("banner_image_key")) {
                    universitySchema.removeField("banner_image_key")
                }
                if (universitySchema.hasField("logo_image_key")) {
                    universitySchema.removeField("logo_image_key")
                }
                if (universitySchema.hasField("email_provider")) {
                    universitySchema.removeField("email_provider")
                }
            }

            if (dailyExerciseSchema == null) {
                // DailyExercise has an Int primary key, a date, activity totals, and for each kind
                // of activity a points value with a matching last-updated value, plus a gym-goal
                // flag.
                schema.create("DailyExercise")
                    .addField("id", Int::class.java, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                    .addField("date", Date::class.java, FieldAttribute.REQUIRED)
                    .addField("steps", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("elevated_heart_rate_minutes", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("gym_minutes", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("last_updated_steps_points", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("steps_points", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("last_updated_heart_rate_points", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("heart_rate_points", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("last_updated_gym_points", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("gym_points", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("completed_gym_goal", Boolean::class.java, FieldAttribute.REQUIRED)
            }

            if (activityStatSchema == null) {
                // ActivityStat uses activity_type as its String primary key. The next block
                // removes the class again.
                schema.create("ActivityStat")
                    .addField("activity_type", String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("is_tracked", Boolean::class.java, FieldAttribute.REQUIRED)
                    .addField("index", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("goal", Int::class.java, FieldAttribute.REQUIRED)
            }

            // The counter moves to 21 so the final block runs in this same call.
            version ++
        }

        // Migrate to version 22, removing ActivityStat model
        if (version == 21) {
            // This is the last block, so the counter is not raised; nothing reads it afterwards.
            // Starting from version 20, ActivityStat is created by the block above and then
            // removed here in the same migration. schema.remove deletes the class along with its
            // stored objects.
            val activityStatSchema = schema.get("ActivityStat")
            if (activityStatSchema != null) {
                schema.remove("ActivityStat")
            }
        }
    }
}
