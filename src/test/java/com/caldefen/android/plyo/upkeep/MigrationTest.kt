package com.caldefen.android.plyo.upkeep

import com.caldefen.android.plyo.models.realm.DailyExercise
import com.caldefen.android.plyo.models.realm.Friend
import com.caldefen.android.plyo.models.realm.MerchantProfileClickedRecord
import com.caldefen.android.plyo.models.realm.PlyoMigration
import com.caldefen.android.plyo.models.realm.PromoCode
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.University
import com.caldefen.android.plyo.models.realm.session.FailedSessionUpload
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.models.realm.session.SessionLimit
import io.realm.DynamicRealm
import io.realm.FieldAttribute.PRIMARY_KEY
import io.realm.FieldAttribute.REQUIRED
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObjectSchema
import io.realm.annotations.Ignore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Modifier
import java.util.Date

/** Issue 9, job 1: PlyoMigration brings stored files of older schema versions to version 22. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {

    @Test
    fun aVersion0FileOpensAtVersion22FittingTheModels() {
        // The app's own file (default.realm) as version 0 left it; Student, Session, Friend and PromoCode predate the steps.
        val v0 = RealmConfiguration.Builder().schemaVersion(0).build()
        file(v0) {
            val session = schema.create("Session").addField("id", Int::class.java, PRIMARY_KEY)
                .addField("startDatetime", Date::class.java, REQUIRED).addField("endDatetime", Date::class.java, REQUIRED)
                .addField("currentSession", Boolean::class.java).addField("friend_id", Int::class.java).addField("points", Int::class.java)
            val friend = schema.create("Friend").addField("id", Int::class.java, PRIMARY_KEY)
                .addField("email", String::class.java, REQUIRED).addField("name", String::class.java, REQUIRED)
            val promocode = schema.create("PromoCode").addField("reward_id", Int::class.java, PRIMARY_KEY)
                .addField("code", String::class.java, REQUIRED).addField("date_modified", Date::class.java, REQUIRED)
            schema.create("Student").addField("id", Int::class.java, PRIMARY_KEY).addField("email", String::class.java, REQUIRED)
                .addField("name", String::class.java, REQUIRED).addField("points", Int::class.java)
                .addField("firebase_uid", String::class.java).addRealmListField("sessions", session)
                .addRealmListField("friends", friend).addRealmListField("promocodes", promocode)
            createObject("Student", 7).apply { setString("email", "ann@school.edu"); setString("name", "Ann Lee"); setInt("points", 340) }
        }

        Realm.getDefaultInstance()  // CaldeFen's configuration
        val realm = DynamicRealm.getInstance(v0)
        for (model in listOf(Student::class.java, Session::class.java, Friend::class.java, PromoCode::class.java,
                RealmLocation::class.java, University::class.java, MerchantProfileClickedRecord::class.java,
                SessionLimit::class.java, FailedSessionUpload::class.java, DailyExercise::class.java)) {
            assertEquals(model.simpleName, emptyList<String>(), storedFields(model).filterNot(realm.schema.get(model.simpleName)!!::hasField))
        }
        assertNull(realm.schema.get("ActivityStat"))  // created by the step to 21, removed by the step to 22
        assertEquals(emptyList<String>(), realm.schema.get("Student")!!.present("survey_response", "has_completed_welcome",
            "firebase_uid", "sessions", "friends", "promocodes"))
        assertEquals(emptyList<String>(), realm.schema.get("Session")!!.present("geofence_triggered"))
        assertEquals(emptyList<String>(), realm.schema.get("RealmLocation")!!.present("address", "location_image_key",
            "advertiser_id", "location_tag"))
        val ann = realm.where("Student").findFirst()!!
        assertEquals(listOf("Ann Lee", 340L, true, true, "completed", ""), listOf(ann.getString("name"), ann.get<Any>("points"),
            ann.getBoolean("brand_achievements_on"), ann.getBoolean("goal_achievements_on"),
            ann.getString("onboarding_stage"), ann.getString("first_name")))
    }

    @Test
    fun aVersion18FileKeepsItsValuesThroughTheRenames() {
        val realm = file(RealmConfiguration.Builder().name("v18.realm").schemaVersion(18).build()) {
            val location = schema.create("RealmLocation").addField("id", Int::class.java, PRIMARY_KEY)
            for (name in listOf("name", "website_url", "address", "location_image_key")) location.addField(name, String::class.java, REQUIRED)
            location.addField("latitude", Double::class.java, REQUIRED).addField("longitude", Double::class.java, REQUIRED)
                .addField("radius", Float::class.java, REQUIRED).addField("far_radius", Float::class.java, REQUIRED)
                .addField("date_modified", Date::class.java, REQUIRED)
            val university = schema.create("University").addField("id", Int::class.java, PRIMARY_KEY)
            for (name in listOf("name", "email_provider", "logo_image_key", "banner_image_key", "add_friend_placeholder")) {
                university.addField(name, String::class.java, REQUIRED)
            }
            university.addRealmListField("locations", location).addRealmListField("allowed_emails", String::class.java)
                .addField("firebase_property", Boolean::class.java).addField("locations_to_be_updated", Int::class.java)
            schema.create("Student").addField("id", Int::class.java, PRIMARY_KEY).addField("has_completed_welcome", Boolean::class.java)
            createObject("RealmLocation", 1).apply {
                setString("name", "Rec Center"); setString("address", "337 Annie Ave"); setString("location_image_key", "rec.png")
                setDouble("latitude", 40.0005); setFloat("radius", 120f)
            }
            createObject("University", 1).setString("name", "Central State University")
        }.migrate(18)

        val location = realm.where("RealmLocation").findFirst()!!
        assertEquals(listOf("Rec Center", "337 Annie Ave", "rec.png", 40.0005, 120f, ""), listOf(location.getString("name"),
            location.getString("street_address"), location.getString("image_key"), location.getDouble("latitude"),
            location.getFloat("radius"), location.getString("city")))
        assertEquals(emptyList<String>(), realm.schema.get("RealmLocation")!!.present("address", "advertiser_id", "location_tag"))
        assertEquals(listOf("Central State University"), realm.where("University").findAll().map { it.getString("name") })
        assertEquals(listOf("id", "name", "firebase_property"), realm.schema.get("University")!!.present("id", "name",
            "locations", "email_provider", "banner_image_key", "add_friend_placeholder", "firebase_property"))
        assertEquals(listOf("notifications_allowed", "onboarding_stage"),
            realm.schema.get("Student")!!.present("notifications_allowed", "onboarding_stage", "has_completed_welcome"))
        assertEquals(0, realm.where("DailyExercise").findAll().size)
        assertNull(realm.schema.get("ActivityStat"))
    }

    @Test
    fun aVersion21FileLosesActivityStatAndKeepsTheRest() {
        val withStats = file(RealmConfiguration.Builder().name("v21.realm").schemaVersion(21).build()) {
            schema.create("ActivityStat").addField("activity_type", String::class.java, PRIMARY_KEY).addField("goal", Int::class.java)
            createObject("ActivityStat", "steps").setInt("goal", 9000)
            schema.create("DailyExercise").addField("id", Int::class.java, REQUIRED, PRIMARY_KEY).addField("steps", Int::class.java)
            createObject("DailyExercise", 3).setInt("steps", 4200)
        }.migrate(21)
        assertNull(withStats.schema.get("ActivityStat"))
        assertEquals(4200, withStats.where("DailyExercise").findFirst()!!.getInt("steps"))

        val without = file(RealmConfiguration.Builder().name("v21-no-stats.realm").schemaVersion(21).build()) {}.migrate(21)
        assertNull(without.schema.get("ActivityStat"))
    }

    @Test
    fun stepsSkipAbsentTablesAndKeepFieldsAlreadyPresent() {
        // A location table from before version 0: integer coordinates, no far_radius.
        val located = file(RealmConfiguration.Builder().name("v0-old-location.realm").schemaVersion(0).build()) {
            val location = schema.create("RealmLocation").addField("id", Int::class.java, PRIMARY_KEY)
            for (name in listOf("name", "website_url", "address", "location_image_key")) location.addField(name, String::class.java)
            location.addField("latitude", Int::class.java).addField("longitude", Int::class.java).addField("radius", Float::class.java)
            createObject("RealmLocation", 4).apply {
                setString("name", "Iron Gym"); setString("website_url", ""); setString("address", "50 W Broad St")
                setString("location_image_key", "iron.png"); setInt("latitude", 40); setInt("longitude", -83); setFloat("radius", 80f)
            }
        }.migrate(0)
        val gym = located.where("RealmLocation").findFirst()!!
        assertEquals(listOf("Iron Gym", "50 W Broad St", "iron.png", 40.0, -83.0, 80f, 0f), listOf(gym.getString("name"),
            gym.getString("street_address"), gym.getString("image_key"), gym.getDouble("latitude"), gym.getDouble("longitude"),
            gym.getFloat("radius"), gym.getFloat("far_radius")))
        assertNull(located.schema.get("Student"))  // the Student steps skip a missing table; the chain still ends at 22
        assertEquals(0, located.where("DailyExercise").findAll().size)

        // Fields a version 20 file already has keep their values: only the ones added there get the defaults.
        val student = file(RealmConfiguration.Builder().name("v20.realm").schemaVersion(20).build()) {
            schema.create("Student").addField("id", Int::class.java, PRIMARY_KEY).addField("first_name", String::class.java, REQUIRED)
                .addField("brand_achievements_on", Boolean::class.java)
            createObject("Student", 7).setString("first_name", "Ann")
        }.migrate(20).where("Student").findFirst()!!
        assertEquals(listOf("Ann", false, true, "completed"), listOf(student.getString("first_name"),
            student.getBoolean("brand_achievements_on"), student.getBoolean("goal_achievements_on"), student.getString("onboarding_stage")))
    }

    /** Opens the configuration's file as it is and writes what build makes into it. */
    private fun file(configuration: RealmConfiguration, build: DynamicRealm.() -> Unit): DynamicRealm {
        val realm = DynamicRealm.getInstance(configuration)
        realm.beginTransaction()
        realm.build()
        realm.commitTransaction()
        return realm
    }

    private fun DynamicRealm.migrate(from: Long) = apply {
        beginTransaction()
        PlyoMigration().migrate(this, from, 22)
        commitTransaction()
    }

    private fun RealmObjectSchema.present(vararg names: String) = names.filter(::hasField)

    /** The fields Realm stores for a model class. */
    private fun storedFields(model: Class<*>) = model.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) && !it.isAnnotationPresent(Ignore::class.java) }.map { it.name }
}
