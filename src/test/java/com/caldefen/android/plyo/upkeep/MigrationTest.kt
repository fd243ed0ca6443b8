/*
 * Checks that PlyoMigration brings Realm files of older schema versions up to version 22. Most
 * tests build a file through a DynamicRealm, which takes tables and fields by name rather than
 * from the model classes, and fill it inside a transaction. They then run the migration from that
 * file's version inside a second transaction and read schema and values back by name. The first
 * test instead leaves version 0 data in the app's own file and starts the app on it, so the app's
 * migration runs and Home and the Locations list show the migrated student and location. version0
 * supplies the four tables that predate the steps, along with one student holding 340 points.
 */
package com.caldefen.android.plyo.upkeep

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.ApiServer
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.accounts.assertScreen
import com.caldefen.android.plyo.accounts.launch
import com.caldefen.android.plyo.accounts.next
import com.caldefen.android.plyo.accounts.open
import com.caldefen.android.plyo.home.deviceAt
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
import com.caldefen.android.plyo.waitUntil
import io.realm.DynamicRealm
import io.realm.FieldAttribute.PRIMARY_KEY
import io.realm.FieldAttribute.REQUIRED
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObjectSchema
import io.realm.annotations.Ignore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier
import java.util.Date

/** PlyoMigration brings stored files of older schema versions to version 22, and the app opens on what it leaves. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    /**
     * A stub server for the test that starts the app; the other tests work only on local files.
     */
    @get:Rule val api = ApiServer()

    @Test
    fun anOlderFileOpensHomeOnItsStudentAndListsTheirLocations() {
        // The app's own file (default.realm) as version 0 left it, with a location from before version 0:
        // integer coordinates, the address and image key under their old names.
        version0(RealmConfiguration.Builder().schemaVersion(0).build()) {
            // A location from before version 0, with integer coordinates and the old field names.
            val location = schema.create("RealmLocation").addField("id", Int::class.java, PRIMARY_KEY)
            for (name in listOf("name", "website_url", "address", "location_image_key")) location.addField(name, String::class.java)
            location.addField("latitude", Int::class.java).addField("longitude", Int::class.java).addField("radius", Float::class.java)
            // The primary key 4 is given when the object is created; the coordinates 40 and -83
            // later come back as Doubles.
            createObject("RealmLocation", 4).apply {
                setString("name", "Iron Gym"); setString("website_url", ""); setString("address", "50 W Broad St")
                setString("location_image_key", "iron.png"); setInt("latitude", 40); setInt("longitude", -83); setFloat("radius", 80f)
            }
        }
        // Granting location permissions lets the list compute a distance from the device.
        shadowOf(getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        deviceAt(40.01 to -83.0)  // 1.1 km north of the gym

        // launch starts the app, and next opens the screen it started, which must be Home.
        val home = launch().next().also { assertScreen(HomeActivity::class.java, it) }.open()
        // The greeting uses only the first word of the stored name and the points are the 340 that
        // version0 stored, so the migrated student is the one shown.
        assertEquals("Hey, Ann!" to "340", home.window.decorView.run { text(R.id.menu_title_textView) to text(R.id.home_points_textview) })
        home.findViewById<View>(R.id.left_menu_imageView).performClick()
        val menu = home.next().open()
        rows(menu.findViewById(R.id.recyclerView)).single { it.text(R.id.menu_item_title_textview) == "Locations" }.performClick()
        val list = menu.next().open().findViewById<RecyclerView>(R.id.locations_recyclerview)
        // The tag ends in "- mi" until the distance is known; a missing view gives null, which
        // does not equal false, so the wait goes on.
        waitUntil("the distance") { rows(list).first().text(R.id.location_tag_textview)?.endsWith("- mi") == false }
        // 0.01 degrees of latitude is about 1.11 km, or 0.69 miles, shown rounded to 0.7; the
        // address also comes through under its new name.
        assertEquals(listOf("Iron Gym", "50 W Broad St", ",  \u2022 0.7 mi"), rows(list).first().run {
            listOf(text(R.id.location_name_textview), text(R.id.location_info_textview), text(R.id.location_tag_textview)) })
        val gym = Realm.getDefaultInstance().where(RealmLocation::class.java).findFirst()!!
        // The integers 40 and -83 become 40.0 and -83.0, and the value of location_image_key lands
        // in image_key.
        assertEquals(listOf(40.0, -83.0, "iron.png"), listOf(gym.latitude, gym.longitude, gym.image_key))
    }

    @Test
    fun aVersion0FileEndsFittingTheModels() {
        // An empty build leaves only the four version 0 tables.
        val realm = version0(RealmConfiguration.Builder().name("v0.realm").schemaVersion(0).build()) {}.migrate(0)
        for (model in listOf(Student::class.java, Session::class.java, Friend::class.java, PromoCode::class.java,
                RealmLocation::class.java, University::class.java, MerchantProfileClickedRecord::class.java,
                SessionLimit::class.java, FailedSessionUpload::class.java, DailyExercise::class.java)) {
            // Lists the model fields that the migrated table lacks, so an empty list for every
            // model means each stored field exists after the chain.
            assertEquals(model.simpleName, emptyList<String>(), storedFields(model).filterNot(realm.schema.get(model.simpleName)!!::hasField))
        }
        assertNull(realm.schema.get("ActivityStat"))  // created by the step to 21, removed by the step to 22
        // present returns the names still there, so an empty list means every named field was
        // removed.
        assertEquals(emptyList<String>(), realm.schema.get("Student")!!.present("survey_response", "has_completed_welcome",
            "firebase_uid", "sessions", "friends", "promocodes"))
        assertEquals(emptyList<String>(), realm.schema.get("Session")!!.present("geofence_triggered"))
        assertEquals(emptyList<String>(), realm.schema.get("RealmLocation")!!.present("address", "location_image_key",
            "advertiser_id", "location_tag"))
    }

    @Test
    fun aVersion18FileKeepsItsValuesThroughTheRemovals() {
        // University as it stood at version 18, including fields that later steps remove, with one
        // row.
        val realm = file(RealmConfiguration.Builder().name("v18.realm").schemaVersion(18).build()) {
            val location = schema.create("RealmLocation").addField("id", Int::class.java, PRIMARY_KEY)
            val university = schema.create("University").addField("id", Int::class.java, PRIMARY_KEY)
            for (name in listOf("name", "email_provider", "logo_image_key", "banner_image_key", "add_friend_placeholder")) {
                university.addField(name, String::class.java, REQUIRED)
            }
            university.addRealmListField("locations", location).addRealmListField("allowed_emails", String::class.java)
                .addField("firebase_property", Boolean::class.java).addField("locations_to_be_updated", Int::class.java)
            schema.create("Student").addField("id", Int::class.java, PRIMARY_KEY).addField("has_completed_welcome", Boolean::class.java)
            createObject("University", 1).setString("name", "Central State University")
        }.migrate(18)

        // The row and its name survive the removals.
        assertEquals(listOf("Central State University"), realm.where("University").findAll().map { it.getString("name") })
        // Of the listed University fields, only id, name and firebase_property remain.
        assertEquals(listOf("id", "name", "firebase_property"), realm.schema.get("University")!!.present("id", "name",
            "locations", "email_provider", "banner_image_key", "add_friend_placeholder", "firebase_property"))
        // Student gains notifications_allowed and onboarding_stage and loses
        // has_completed_welcome.
        assertEquals(listOf("notifications_allowed", "onboarding_stage"),
            realm.schema.get("Student")!!.present("notifications_allowed", "onboarding_stage", "has_completed_welcome"))
        // The DailyExercise table exists after migration, with no rows.
        assertEquals(0, realm.where("DailyExercise").findAll().size)
        assertNull(realm.schema.get("ActivityStat"))
    }

    @Test
    fun aVersion21FileLosesActivityStatAndKeepsTheRest() {
        // A version 21 file with one ActivityStat row and one DailyExercise row.
        val withStats = file(RealmConfiguration.Builder().name("v21.realm").schemaVersion(21).build()) {
            schema.create("ActivityStat").addField("activity_type", String::class.java, PRIMARY_KEY).addField("goal", Int::class.java)
            createObject("ActivityStat", "steps").setInt("goal", 9000)
            schema.create("DailyExercise").addField("id", Int::class.java, REQUIRED, PRIMARY_KEY).addField("steps", Int::class.java)
            createObject("DailyExercise", 3).setInt("steps", 4200)
        }.migrate(21)
        // ActivityStat is dropped, while the DailyExercise row keeps its 4200 steps.
        assertNull(withStats.schema.get("ActivityStat"))
        assertEquals(4200, withStats.where("DailyExercise").findFirst()!!.getInt("steps"))

        // The step to 22 also completes on a file that never had ActivityStat.
        val without = file(RealmConfiguration.Builder().name("v21-no-stats.realm").schemaVersion(21).build()) {}.migrate(21)
        assertNull(without.schema.get("ActivityStat"))
    }

    @Test
    fun stepsSkipAbsentTablesAndKeepFieldsAlreadyPresent() {
        // A version 0 file with no tables at all.
        val empty = file(RealmConfiguration.Builder().name("v0-empty.realm").schemaVersion(0).build()) {}.migrate(0)
        assertNull(empty.schema.get("Student"))  // the Student steps skip a missing table; the chain still ends at 22
        assertEquals(0, empty.where("DailyExercise").findAll().size)

        // A location as the step to version 1 creates it, with Double coordinates, keeps them.
        val gym = file(RealmConfiguration.Builder().name("v1.realm").schemaVersion(1).build()) {
            val location = schema.create("RealmLocation").addField("id", Int::class.java, PRIMARY_KEY)
            for (name in listOf("name", "website_url", "address", "location_image_key")) location.addField(name, String::class.java, REQUIRED)
            location.addField("latitude", Double::class.java).addField("longitude", Double::class.java)
                .addField("radius", Float::class.java).addField("far_radius", Float::class.java)
            // Only the coordinates are set, and the check below expects them to come through the
            // chain from version 1 unchanged.
            createObject("RealmLocation", 4).apply { setDouble("latitude", 39.96); setDouble("longitude", -83.01) }
        }.migrate(1).where("RealmLocation").findFirst()!!
        assertEquals(listOf(39.96, -83.01), listOf(gym.getDouble("latitude"), gym.getDouble("longitude")))

        // Fields a version 20 file already has keep their values: only the ones added there get the defaults.
        val student = file(RealmConfiguration.Builder().name("v20.realm").schemaVersion(20).build()) {
            schema.create("Student").addField("id", Int::class.java, PRIMARY_KEY).addField("first_name", String::class.java, REQUIRED)
                .addField("brand_achievements_on", Boolean::class.java)
            createObject("Student", 7).setString("first_name", "Ann")
        }.migrate(20).where("Student").findFirst()!!
        // brand_achievements_on keeps the false the file holds, while the goal_achievements_on and
        // onboarding_stage that the step adds get true and "completed".
        assertEquals(listOf("Ann", false, true, "completed"), listOf(student.getString("first_name"),
            student.getBoolean("brand_achievements_on"), student.getBoolean("goal_achievements_on"), student.getString("onboarding_stage")))
    }

    /** A file as version 0 left it: Student, Session, Friend and PromoCode predate the steps; build adds more. */
    private fun version0(configuration: RealmConfiguration, build: DynamicRealm.() -> Unit) = file(configuration) {
        // Session, Friend and PromoCode are created first because Student's list fields link to
        // them.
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
        // The one student that every version 0 file holds, with primary key 7 and 340 points.
        createObject("Student", 7).apply { setString("email", "ann@school.edu"); setString("name", "Ann Lee"); setInt("points", 340) }
        // The caller's additions run last, inside the same transaction.
        build()
    }

    /** Opens the configuration's file as it is and writes what build makes into it. */
    private fun file(configuration: RealmConfiguration, build: DynamicRealm.() -> Unit): DynamicRealm {
        // Opens the file at the configuration's version without checking it against the model
        // classes, so any schema can be built.
        val realm = DynamicRealm.getInstance(configuration)
        realm.beginTransaction()
        realm.build()
        realm.commitTransaction()
        return realm
    }

    /**
     * Returns the same realm after running the chain from the given version to 22 and committing,
     * so callers can query the result directly.
     */
    private fun DynamicRealm.migrate(from: Long) = apply {
        beginTransaction()
        PlyoMigration().migrate(this, from, 22)
        commitTransaction()
    }

    /** The rows a list shows, laid out on a phone-sized screen. */
    private fun rows(list: RecyclerView): List<View> {
        // Zero specs measure without limits; the layout call's 1080 by 4000 px bounds decide which
        // rows are attached.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map(list::getChildAt)
    }

    /**
     * Returns null rather than failing when the row lacks the view, which the distance wait relies
     * on.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * Keeps the given names that the schema has, in the order given.
     */
    private fun RealmObjectSchema.present(vararg names: String) = names.filter(::hasField)

    /** The fields Realm stores for a model class. */
    private fun storedFields(model: Class<*>) = model.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) && !it.isAnnotationPresent(Ignore::class.java) }.map { it.name }
}
