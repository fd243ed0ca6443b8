// Stands in for the Plyo API server and its image CDNs, which the app reaches at hosts such as
// api.service.example, app-server.example and plyo.herokuapp.com (/v9/ and /v10/ paths) and
// cdn.example/.../reward-images/... . That backend is not published and can't be reached here, so
// this small in-process HTTP server does the same work from the calls the app makes: accounts with
// mailed codes, students, locations, sessions, merchants and rewards, redemptions, referrals,
// checkout campaigns and requests. Point the app at it with -Dplyo.api.url=<url> (see
// PlyoBaseAuthInterceptor). State is kept in memory; seed data comes from seed.json beside this
// file, placeholder images from images/<folder>.png.
package com.caldefen.android.plyo.stubserver

import com.caldefen.android.plyo.networking.PlyoHashAuthInterceptor
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class PlyoStubServer private constructor(private val seed: Seed) {

    /*------------------------------- Seed data (seed.json) -------------------------------------*/

    class Seed {
        var merchant_radius_km = 40.0
        var nearby_radius_km = 25.0
        var reset_code_minutes = 15
        var universities = listOf<SeedUniversity>()
        var locations = listOf<SeedLocation>()
        var merchants = listOf<SeedMerchant>()
        var checkout_notification_campaigns = listOf<SeedCampaign>()
    }

    class SeedUniversity { var id = 0; var name = ""; var banner_image_key = "" }

    class SeedLocation {
        var id = 0; var university_id = 0; var name = ""; var website_url = ""; var street_address = ""
        var city = ""; var state = ""; var image_key = ""; var latitude = 0.0; var longitude = 0.0
        var radius = 0.0; var far_radius = 0.0; var date_modified = ""
    }

    class SeedMerchant {
        var id = 0; var sponsor = false; var name = ""; var store_location = ""; var website_url = ""
        var description = ""; var sponsor_tagline = ""; var address = ""; var banner_image_key = ""
        var sponsor_image_key = ""; var latitude = 0.0; var longitude = 0.0
        var states = listOf<String>()     // empty: offered in every state
        var rewards = listOf<SeedReward>()
    }

    class SeedReward {
        var id = 0; var title = ""; var description = ""; var point_cost = 0; var link_url = ""
        var android_link_url = ""; var image_key = ""; var redeem_through_promocode = false
        var redeem_online = false; var is_raffle = false; var per_user_weekly_limit = 0
        var per_user_maximum_redemptions_total = 0; var maximum_redemptions_per_week = 0
        var maximum_redemptions_per_day = 0; var new_days_ago = 0
    }

    class SeedCampaign {
        var id = 0; var title = ""; var description = ""; var image_key: String? = null
        var advertiser_id: Int? = null; var min_session_seconds = 0
        var max_session_seconds = 0       // 0: no upper bound
    }

    /*------------------------------- State -----------------------------------------------------*/

    class Student(val id: Int, val email: String, var first_name: String, var last_name: String,
                  var password_hash: String, val plyo_uid: String, val date_created: Date) {
        var points = 100
        var date_of_birth: String? = null          // "yyyy-MM-dd"
        var gender = ""
        var has_been_referred = false
        var referral_code = ""                     // given out on first request
        var fcm_token = ""
        var notifications_allowed = false
        var date_last_prompted_for_review: Date? = null
        var has_completed_review = false
        var university_id = 0
        val location_ids = LinkedHashSet<Int>()
        val friend_ids = LinkedHashSet<Int>()
        // By activity type ("steps", "gym", "heart rate"), as the app last sent them
        val activity_stats = LinkedHashMap<String, ActivityStat>()

        fun activityStat(type: String) = activity_stats.getOrPut(type) { ActivityStat() }
    }

    // A home-screen stat of one student; null until the app has sent that value.
    class ActivityStat { var index: Int? = null; var is_tracked: Boolean? = null; var goal: Int? = null }

    class Session(val id: Int, val student_id: Int, val location_id: Int, val start: Date, var end: Date,
                  var current: Boolean, var friend_id: Int = 0, var points: Int = 0)

    class Redemption(val id: Int, val student_id: Int, val reward: SeedReward, val merchant: SeedMerchant,
                     val code: String, val date: Date)

    class Request(val kind: String, val fields: Map<String, String>)

    class Mail(val to: String, val subject: String, val body: String)

    private class Provisional(val first_name: String, val last_name: String, val code: String)
    private class ResetCode(val code: String, val expires: Long)
    class Impression(val id: Int, val student_id: Int, val campaign: SeedCampaign, var opened: Boolean = false)
    private class Fail(val status: Int, message: String) : Exception(message)

    /** Every mail the server would send (verification and reset codes), oldest first. */
    val outbox: MutableList<Mail> = Collections.synchronizedList(ArrayList())
    /** Gym, merchant and university requests, in the order received. */
    val requests: MutableList<Request> = Collections.synchronizedList(ArrayList())

    val students = ArrayList<Student>()
    val sessions = ArrayList<Session>()
    val redemptions = ArrayList<Redemption>()
    private val provisionals = HashMap<String, Provisional>()
    private val reset_codes = HashMap<Int, ResetCode>()
    /** Checkout campaign notifications handed out, and whether the student opened them. */
    val impressions = ArrayList<Impression>()
    private var next_id = 1

    private val started = Date()
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val random = SecureRandom()
    private val image_cache = HashMap<String, ByteArray>()

    // Image keys the seed data refers to, by CDN folder; only these are served.
    private val image_keys: Map<String, Set<String>> = mapOf(
        "university-banners" to seed.universities.map { it.banner_image_key }.toSet(),
        "location-images" to seed.locations.map { it.image_key }.toSet(),
        "advertiser-banners" to seed.merchants.map { it.banner_image_key }.toSet(),
        "advertiser-logos" to seed.merchants.map { it.sponsor_image_key }.toSet(),
        "reward-images" to (seed.merchants.flatMap { m -> m.rewards.map { it.image_key } } +
                seed.checkout_notification_campaigns.mapNotNull { it.image_key }).toSet())

    private lateinit var http: HttpServer
    private lateinit var executor: ExecutorService

    /** "http://127.0.0.1:PORT/", the value for the plyo.api.url property. */
    lateinit var url: String
        private set

    /*------------------------------- Lifecycle -------------------------------------------------*/

    companion object {
        private const val SEED_DIR = "stubs/com/caldefen/android/plyo/stubserver"
        private const val UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        private val ACTIVITY_TYPES = listOf("steps", "gym", "heart rate")

        /** Starts a server on a free port of 127.0.0.1. */
        fun start(): PlyoStubServer {
            val seed = Gson().fromJson(String(resource("seed.json")), Seed::class.java)
            val server = PlyoStubServer(seed)
            server.http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.executor = Executors.newFixedThreadPool(4)
            server.http.executor = server.executor
            server.http.createContext("/") { server.handle(it) }
            server.http.start()
            server.url = "http://127.0.0.1:${server.http.address.port}/"
            server.log("serving on ${server.url}")
            return server
        }

        // From the source tree (the project dir is the working directory)
        private fun resource(name: String): ByteArray = File(SEED_DIR, name).readBytes()

        private fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    /*------------------------------- Test helpers ----------------------------------------------*/

    /** Adds a verified student, as if signed up; with a university it also gets its locations. */
    @JvmOverloads
    fun addStudent(email: String, password: String, first_name: String = "Test", last_name: String = "Student",
                   university_id: Int = 0): Student = synchronized(this) {
        val student = newStudent(email, password, first_name, last_name)
        if (university_id != 0) setUniversity(student, university_id)
        student
    }

    fun student(email: String): Student? = synchronized(this) { students.find { it.email.equals(email, true) } }

    /** The last 6-digit code mailed to this address, or null. */
    fun codeMailedTo(email: String): String? =
        synchronized(outbox) { outbox.lastOrNull { it.to.equals(email, true) } }
            ?.let { Regex("\\d{6}").find(it.body)?.value }

    /*------------------------------- HTTP ------------------------------------------------------*/

    private class Reply(val status: Int, val body: Any?)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path
            val api_path = Regex("^/v\\d+/(.+)$").find(path)?.groupValues?.get(1)
            synchronized(this) {
                when {
                    api_path == null -> image(exchange.requestMethod, path)
                    !isSigned(exchange) -> Reply(401, "Missing or wrong ${PlyoHashAuthInterceptor.hash_header}")
                    else -> Reply(200, route("${exchange.requestMethod} $api_path", params(exchange)) ?: emptyMap<String, Any>())
                }
            }
        } catch (e: Fail) {
            Reply(e.status, e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, e.toString())
        }
        log("${exchange.requestMethod} ${exchange.requestURI} -> ${reply.status}")

        val bytes = when (val body = reply.body) {
            is ByteArray -> body
            is String -> body.toByteArray()
            else -> gson.toJson(body).toByteArray()
        }
        exchange.responseHeaders.set("Content-Type", when (reply.body) {
            is ByteArray -> "image/png"
            is String -> "text/plain; charset=utf-8"
            else -> "application/json; charset=utf-8"
        })
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // The app's clients sign each request with their key and SHA-256(key + app secret).
    private fun isSigned(exchange: HttpExchange): Boolean {
        val key = exchange.requestHeaders.getFirst(PlyoHashAuthInterceptor.key_header) ?: return false
        return exchange.requestHeaders.getFirst(PlyoHashAuthInterceptor.hash_header) ==
                sha256(key + PlyoHashAuthInterceptor.app_secret)
    }

    // The JSON body of a POST, or the query of a GET ("key[]" values become an array).
    private fun params(exchange: HttpExchange): JsonObject {
        if (exchange.requestMethod == "POST") {
            val text = exchange.requestBody.use { String(it.readBytes()) }
            return if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
        }
        val query = JsonObject()
        for (pair in (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }) {
            val key = URLDecoder.decode(pair.substringBefore("="), "UTF-8")
            val value = JsonPrimitive(URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8"))
            if (key.endsWith("[]")) {
                if (!query.has(key)) query.add(key, JsonArray())
                query.getAsJsonArray(key).add(value)
            } else {
                query.add(key, value)
            }
        }
        return query
    }

    private fun image(method: String, path: String): Reply {
        val folder = path.trim('/').substringBefore("/")
        val key = path.trim('/').substringAfter("/", "")
        if (method != "GET" || image_keys[folder]?.contains(key) != true) return Reply(404, "No image $path")
        // Every key listed for a folder gets the same bytes, the single placeholder
        // images/<folder>.png, read once and then cached. A real image CDN returns the picture
        // stored under each key, so images here never tell rewards, merchants or locations apart.
        return Reply(200, image_cache.getOrPut(folder) { resource("images/$folder.png") })
    }

    private fun log(message: String) = println("[PlyoStubServer] $message")

    /*------------------------------- Routes ----------------------------------------------------*/

    private fun route(call: String, p: JsonObject): Any? = when (call) {

        // Sign in and password reset
        "POST students/sign_in" -> {
            val student = byEmail(p) ?: throw Fail(404, "Unable to find Plyo account with the provided email")
            if (student.password_hash != hashPassword(student, p.str("password"))) throw Fail(401, "Incorrect password")
            fullStudentJson(student)
        }
        "POST students/password_reset" -> {
            val student = byEmail(p) ?: throw Fail(404, "Unable to find Plyo account with the provided email")
            val code = newCode()
            reset_codes[student.id] = ResetCode(code, System.currentTimeMillis() + seed.reset_code_minutes * 60_000L)
            mail(student.email, "Reset your Plyo password",
                "Your Plyo password reset code is $code. It expires in ${seed.reset_code_minutes} minutes.")
            null
        }
        "POST students/password_reset/verify" -> {
            checkResetCode(p)
            null
        }
        "POST students/password_reset/complete" -> {
            val student = checkResetCode(p)
            student.password_hash = hashPassword(student, password(p))
            reset_codes.remove(student.id)
            fullStudentJson(student)
        }

        // Sign up
        "POST students/provisional" -> {
            val email = p.str("email")?.trim()?.lowercase() ?: throw Fail(400, "Missing email")
            if (students.any { it.email.equals(email, true) }) throw Fail(409, "There is already a Plyo account with this email address")
            val code = newCode()
            provisionals[email] = Provisional(p.str("first_name") ?: "", p.str("last_name") ?: "", code)
            mail(email, "Verify your Plyo account", "Your Plyo verification code is $code.")
            null
        }
        "POST students/provisional/verify" -> {
            provisional(p)
            null
        }
        "POST students" -> {
            val provisional = provisional(p)
            val student = newStudent(p.str("email")!!.trim(), password(p), provisional.first_name, provisional.last_name)
            provisionals.remove(student.email.lowercase())
            fullStudentJson(student)
        }

        // Student updates
        "POST students/update_fcm_token" -> { student(p).fcm_token = p.str("fcm_token") ?: ""; null }
        "POST students/update_date_last_prompted_for_review" -> {
            student(p).date_last_prompted_for_review = parseUTC(p.str("date_last_prompted_for_review"))
            null
        }
        "POST students/update_has_completed_review" -> { student(p).has_completed_review = true; null }
        "POST students/update_notifications_allowed" -> {
            val student = student(p)
            student.notifications_allowed = p.bool("notifications_allowed") ?: throw Fail(400, "Missing notifications_allowed")
            mapOf("notifications_allowed" to student.notifications_allowed)
        }
        "POST students/update_date_of_birth" -> {
            val student = student(p)
            val date_of_birth = p.str("date_of_birth") ?: throw Fail(400, "Missing date_of_birth")
            try { LocalDate.parse(date_of_birth) } catch (e: Exception) { throw Fail(400, "date_of_birth must be yyyy-MM-dd") }
            student.date_of_birth = date_of_birth
            mapOf("date_of_birth" to date_of_birth)
        }
        "POST students/update_gender" -> {
            val student = student(p)
            student.gender = p.str("gender") ?: throw Fail(400, "Missing gender")
            mapOf("gender" to student.gender)
        }
        "POST students/has_redemptions_for_review" -> {
            val student = student(p)
            mapOf("has_redemptions_for_review" to redemptions.any { it.student_id == student.id })
        }
        "POST students/has_group_sessions_for_review" -> {
            val student = student(p)
            mapOf("has_group_sessions_for_review" to sessions.any { it.student_id == student.id && it.friend_id != 0 })
        }
        "POST students/update_university" -> {
            val student = student(p)
            setUniversity(student, p.int("university_id") ?: 0)
            mapOf("university" to universityJson(university(student.university_id)!!),
                  "locations" to student.location_ids.map { locationJson(location(it)!!) })
        }
        "POST students/referral_code" -> {
            val student = student(p)
            if (student.referral_code.isEmpty()) student.referral_code = newReferralCode(student)
            mapOf("id" to student.id, "referral_code" to student.referral_code)
        }

        // Universities and requests
        "GET universities" -> seed.universities.map { universityJson(it) }
        "POST university_requests" -> request("university", p, "name", "email", "university")
        "POST gym_requests" -> { student(p); request("gym", p, "student_id", "gym", "city", "state", "address") }
        "POST merchant_requests" -> { student(p); request("merchant", p, "student_id", "request") }

        // Locations
        "POST locations/check" ->
            student(p).location_ids.map { mapOf("id" to it, "date_modified" to location(it)!!.date_modified) }
        "GET locations" -> {
            student(p)
            val ids = p.getAsJsonArray("location_ids[]")?.map { it.asString.toInt() } ?: emptyList()
            ids.mapNotNull { location(it) }.map { locationJson(it) }
        }
        "POST locations/nearby" -> {
            student(p)
            val latitude = p.double("latitude") ?: throw Fail(400, "Missing latitude")
            val longitude = p.double("longitude") ?: throw Fail(400, "Missing longitude")
            seed.locations
                .map { it to distanceKm(latitude, longitude, it.latitude, it.longitude) }
                .filter { it.second <= seed.nearby_radius_km }
                .sortedBy { it.second }
                .map { locationJson(it.first) }
        }
        "POST students/locations/add" -> {
            student(p).location_ids.add((location(p.int("location_id") ?: 0) ?: throw Fail(404, "Unknown location")).id)
            null
        }
        "POST students/locations/remove" -> { student(p).location_ids.remove(p.int("location_id")); null }

        // Sessions
        "POST sessions/create" -> sessionJson(createSession(student(p), p))
        "POST sessions/reupload_create" -> {
            val student = student(p)
            val session = createSession(student, p)
            session.friend_id = p.int("friend_id") ?: 0
            if (p.bool("current_session") == false) endSession(student, session, p)
            sessionJson(session)
        }
        "POST sessions/end", "POST sessions/reupload_end" -> {
            val student = student(p)
            val session = sessions.find { it.id == p.int("id") && it.student_id == student.id }
                ?: throw Fail(404, "No such session")
            endSession(student, session, p)
            sessionJson(session)
        }
        "POST sessions/add_friend" -> {
            val student = student(p)
            val session = sessions.find { it.id == p.int("id") && it.student_id == student.id && it.current }
                ?: throw Fail(400, "Could not find the current session")
            val friend = students.find { it.email.equals(p.str("friend_email")?.trim(), true) }
                ?: throw Fail(404, "No Plyo account with that email")
            // The friend must be working out at the same place right now.
            val friend_session = sessions.find { it.student_id == friend.id && it.current && it.location_id == session.location_id }
            if (friend.id == student.id || friend_session == null) {
                emptyMap<String, Any>()
            } else {
                session.friend_id = friend.id
                friend_session.friend_id = student.id
                student.friend_ids.add(friend.id)
                friend.friend_ids.add(student.id)
                friendJson(friend)
            }
        }

        // Merchants, rewards and redemptions
        "POST advertisers" -> {
            val student = student(p)
            val latitude = p.double("latitude") ?: throw Fail(400, "Missing latitude")
            val longitude = p.double("longitude") ?: throw Fail(400, "Missing longitude")
            val state = p.str("state") ?: ""
            // Sponsors and online merchants (at 0,0) everywhere they are offered; local ones only nearby.
            seed.merchants.filter { m ->
                (m.states.isEmpty() || state in m.states) &&
                        (m.sponsor || (m.latitude == 0.0 && m.longitude == 0.0) ||
                                distanceKm(latitude, longitude, m.latitude, m.longitude) <= seed.merchant_radius_km)
            }.map { merchantJson(it, student, with_rewards = false) }
        }
        "POST advertisers/retrieve", "POST advertisers/retrieve_for_notification" -> {
            val student = student(p)
            val merchant = seed.merchants.find { it.id == p.int("advertiser_id") } ?: throw Fail(404, "Unknown advertiser")
            merchantJson(merchant, student, with_rewards = true)
        }
        "POST redemptions" -> redeem(student(p), p.int("reward_id") ?: 0)
        "POST redemptions/retrieve" -> {
            val student = student(p)
            redemptions.filter { it.student_id == student.id }.map {
                mapOf("id" to it.id, "advertiser_name" to it.merchant.name, "advertiser_location" to it.merchant.store_location,
                    "advertiser_website_url" to it.merchant.website_url, "reward_title" to it.reward.title,
                    "reward_link_url" to it.reward.link_url, "reward_point_cost" to it.reward.point_cost,
                    "reward_promocode" to it.code, "date_created" to utc(it.date))
            }
        }

        // Checkout notification campaigns
        "POST checkout_notification_impressions/create" -> {
            val student = student(p)
            val session_time = p.int("session_time") ?: throw Fail(400, "Missing session_time")
            val campaign = seed.checkout_notification_campaigns.firstOrNull {
                session_time >= it.min_session_seconds && (it.max_session_seconds == 0 || session_time <= it.max_session_seconds)
            }
            if (campaign == null) {
                // Id 0: no campaign for a session this long.
                mapOf("id" to 0, "checkout_notification_campaign" to mapOf("id" to 0, "title" to "", "description" to ""))
            } else {
                val impression = Impression(next_id++, student.id, campaign)
                impressions.add(impression)
                mapOf("id" to impression.id, "checkout_notification_campaign" to mapOf(
                    "id" to campaign.id, "title" to campaign.title, "description" to campaign.description,
                    "image_key" to campaign.image_key, "advertiser_id" to campaign.advertiser_id))
            }
        }
        "POST checkout_notification_impressions/update" -> {
            val student = student(p)
            val impression = impressions.find { it.id == p.int("checkout_notification_impression_id") && it.student_id == student.id }
                ?: throw Fail(404, "No such impression")
            impression.opened = true
            null
        }

        // Activity stats
        "POST activity_stats/update_indexes" -> {
            val student = student(p)
            perActivityType(p, "index").forEach { (type, index) -> student.activityStat(type).index = index }
            null
        }
        "POST activity_stats/update_tracking" -> {
            val student = student(p)
            val type = p.str("activity_type")?.takeIf { it in ACTIVITY_TYPES } ?: throw Fail(400, "Unknown activity_type")
            student.activityStat(type).is_tracked = p.bool("is_tracked") ?: throw Fail(400, "Missing is_tracked")
            null
        }
        "POST activity_stats/update_goals" -> {
            val student = student(p)
            perActivityType(p, "goal").forEach { (type, goal) -> student.activityStat(type).goal = goal }
            // Answers with the goals it now holds.
            ACTIVITY_TYPES.associate { it.replace(' ', '_') + "_goal" to student.activityStat(it).goal }
        }

        // Referrals
        "POST referrals" -> {
            val referee = student(p)
            val code = p.str("referral_code")?.trim() ?: ""
            val referrer = students.find { it.referral_code.isNotEmpty() && it.referral_code.equals(code, true) && it.id != referee.id }
                ?: throw Fail(400, "Invalid referral code")
            if (referee.has_been_referred) throw Fail(409, "This account has already used a referral code")
            // Both get 50 points.
            referee.has_been_referred = true
            referee.points += 50
            referrer.points += 50
            mapOf("id" to next_id++, "referrer_id" to referrer.id, "referee_id" to referee.id,
                  "referrer_name" to "${referrer.first_name} ${referrer.last_name}".trim())
        }

        else -> throw Fail(404, "No endpoint $call")
    }

    /*------------------------------- Accounts --------------------------------------------------*/

    private fun newStudent(email: String, password: String, first_name: String, last_name: String): Student {
        if (students.any { it.email.equals(email, true) }) throw Fail(409, "There is already a Plyo account with this email address")
        val student = Student(next_id++, email, first_name, last_name, "", UUID.randomUUID().toString(), Date())
        student.password_hash = hashPassword(student, password)
        students.add(student)
        return student
    }

    private fun hashPassword(student: Student, password: String?) = sha256(student.plyo_uid + ":" + password)

    private fun password(p: JsonObject): String {
        val password = p.str("password") ?: ""
        if (password.length < 6) throw Fail(400, "Password must be at least 6 characters")
        return password
    }

    private fun byEmail(p: JsonObject) = students.find { it.email.equals(p.str("email")?.trim(), true) }

    // The student a call is made for, by its plyo_uid (and student_id when sent).
    private fun student(p: JsonObject): Student {
        val student = students.find { it.plyo_uid == p.str("plyo_uid") } ?: throw Fail(404, "Unknown plyo_uid")
        if (p.int("student_id").let { it != null && it != student.id }) throw Fail(403, "student_id does not match plyo_uid")
        return student
    }

    private fun provisional(p: JsonObject): Provisional {
        val provisional = provisionals[p.str("email")?.trim()?.lowercase()]
        if (provisional == null || provisional.code != p.str("verification_code")?.trim()) throw Fail(404, "Wrong verification code")
        return provisional
    }

    private fun checkResetCode(p: JsonObject): Student {
        val student = byEmail(p) ?: throw Fail(404, "Unable to find Plyo account with the provided email")
        val reset = reset_codes[student.id]
        if (reset == null || reset.code != p.str("reset_code")?.trim() || System.currentTimeMillis() > reset.expires) {
            throw Fail(404, "Wrong or expired reset code")
        }
        return student
    }

    private fun newCode() = String.format("%06d", random.nextInt(1_000_000))

    private fun newReferralCode(student: Student): String {
        val prefix = student.first_name.uppercase().filter { it in 'A'..'Z' }.take(5).ifEmpty { "PLYO" }
        while (true) {
            val code = prefix + String.format("%03d", random.nextInt(1000))
            if (students.none { it.referral_code == code }) return code
        }
    }

    /**
     * A real backend sends the message to the address. This stub sends no mail: it only appends
     * the message to outbox and prints it to standard output. Tests therefore get verification and
     * reset codes through codeMailedTo.
     */
    private fun mail(to: String, subject: String, body: String) {
        outbox.add(Mail(to, subject, body))
        log("mail to $to: $subject: $body")
    }

    private fun setUniversity(student: Student, university_id: Int) {
        university(university_id) ?: throw Fail(404, "Unknown university")
        student.university_id = university_id
        student.location_ids.clear()
        student.location_ids.addAll(seed.locations.filter { it.university_id == university_id }.map { it.id })
    }

    /*------------------------------- Sessions and redemptions ----------------------------------*/

    private fun createSession(student: Student, p: JsonObject): Session {
        val start = parseUTC(p.str("startDatetime"))
        val end = parseUTC(p.str("endDatetime"))
        val location_id = p.int("location_id") ?: 0
        if (location_id !in student.location_ids) throw Fail(400, "Location $location_id is not one of the student's locations")
        if (end.before(start)) throw Fail(400, "Session ends before it starts")
        // The same start again (a retried upload) is the same session.
        sessions.find { it.student_id == student.id && it.start == start }?.let { return it }
        val session = Session(next_id++, student.id, location_id, start, end, p.bool("current_session") ?: true)
        sessions.add(session)
        return session
    }

    // Takes the app's end time, the session's points and the student's new total.
    private fun endSession(student: Student, session: Session, p: JsonObject) {
        val end = parseUTC(p.str("endDatetime"))
        if (end.before(session.start)) throw Fail(400, "Session ends before it starts")
        session.end = end
        session.current = p.bool("current_session") ?: false
        p.int("session_points")?.let { if (it >= 0) session.points = it }
        p.int("points")?.let { student.points = it }
    }

    private fun redeem(student: Student, reward_id: Int): Map<String, Any?> {
        val merchant = seed.merchants.find { m -> m.rewards.any { it.id == reward_id } } ?: throw Fail(404, "Unknown reward")
        val reward = merchant.rewards.first { it.id == reward_id }
        val counts = counts(reward, student)
        when {
            student.points < reward.point_cost -> throw Fail(400, "Not enough points")
            counts.getValue("user_redemptions_total") >= reward.per_user_maximum_redemptions_total -> throw Fail(400, "Reward limit reached for this student")
            counts.getValue("user_redemptions_this_week") >= reward.per_user_weekly_limit -> throw Fail(400, "Weekly limit reached for this student")
            counts.getValue("redemptions_this_week") >= reward.maximum_redemptions_per_week -> throw Fail(400, "Reward limit reached for the week")
            counts.getValue("redemptions_today") >= reward.maximum_redemptions_per_day -> throw Fail(400, "Reward limit reached for the day")
        }
        student.points -= reward.point_cost
        val code = if (reward.redeem_through_promocode) (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("") else ""
        val redemption = Redemption(next_id++, student.id, reward, merchant, code, Date())
        redemptions.add(redemption)
        return promoCodeJson(redemption)
    }

    private fun counts(reward: SeedReward, student: Student): Map<String, Int> {
        val zone = ZoneId.systemDefault()
        val today = Date.from(LocalDate.now(zone).atStartOfDay(zone).toInstant())
        val monday = Date.from(LocalDate.now(zone).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(zone).toInstant())
        val all = redemptions.filter { it.reward === reward }
        val mine = all.filter { it.student_id == student.id }
        return mapOf(
            "user_redemptions_this_week" to mine.count { !it.date.before(monday) },
            "user_redemptions_total" to mine.size,
            "redemptions_this_week" to all.count { !it.date.before(monday) },
            "redemptions_today" to all.count { !it.date.before(today) },
            "current_raffle_entries" to if (reward.is_raffle) mine.size else 0)
    }

    /*------------------------------- JSON ------------------------------------------------------*/

    private fun university(id: Int) = seed.universities.find { it.id == id }
    private fun location(id: Int) = seed.locations.find { it.id == id }

    private fun universityJson(u: SeedUniversity) = mapOf("id" to u.id, "name" to u.name, "banner_image_key" to u.banner_image_key)

    // Both radius key pairs: LocationDeserializer reads android_*, the student parsers the plain ones.
    private fun locationJson(l: SeedLocation) = mapOf(
        "id" to l.id, "name" to l.name, "university_name" to (university(l.university_id)?.name ?: ""),
        "website_url" to l.website_url, "street_address" to l.street_address, "city" to l.city, "state" to l.state,
        "image_key" to l.image_key, "latitude" to l.latitude, "longitude" to l.longitude,
        "radius" to l.radius, "far_radius" to l.far_radius, "android_radius" to l.radius, "android_far_radius" to l.far_radius,
        "date_modified" to l.date_modified)

    private fun friendJson(s: Student) = mapOf("id" to s.id, "email" to s.email, "name" to "${s.first_name} ${s.last_name}".trim())

    private fun sessionJson(s: Session) = mapOf("id" to s.id, "start_datetime" to utc(s.start), "end_datetime" to utc(s.end),
        "current_session" to s.current, "friend_id" to s.friend_id, "points" to s.points)

    private fun promoCodeJson(r: Redemption) = mapOf("reward_id" to r.reward.id, "code" to r.code, "date_modified" to utc(r.date))

    private fun rewardDate(r: SeedReward) = Date(started.time - r.new_days_ago * 86_400_000L)

    private fun merchantJson(m: SeedMerchant, student: Student, with_rewards: Boolean): Map<String, Any?> {
        val json = linkedMapOf<String, Any?>(
            "id" to m.id, "sponsor" to m.sponsor, "name" to m.name, "store_location" to m.store_location,
            "website_url" to m.website_url, "description" to m.description, "sponsor_tagline" to m.sponsor_tagline,
            "address" to m.address, "banner_image_key" to m.banner_image_key, "sponsor_image_key" to m.sponsor_image_key,
            // The merchant has something new when its newest reward is.
            "date_has_new" to utc(m.rewards.map { rewardDate(it) }.maxOrNull() ?: started),
            "latitude" to m.latitude, "longitude" to m.longitude)
        if (with_rewards) json["rewards"] = m.rewards.map { r ->
            linkedMapOf<String, Any?>(
                "id" to r.id, "title" to r.title, "description" to r.description, "point_cost" to r.point_cost,
                "link_url" to r.link_url, "android_link_url" to r.android_link_url, "image_key" to r.image_key,
                "redeem_through_promocode" to r.redeem_through_promocode, "redeem_online" to r.redeem_online,
                "is_raffle" to r.is_raffle, "per_user_weekly_limit" to r.per_user_weekly_limit,
                "per_user_maximum_redemptions_total" to r.per_user_maximum_redemptions_total,
                "maximum_redemptions_per_week" to r.maximum_redemptions_per_week,
                "maximum_redemptions_per_day" to r.maximum_redemptions_per_day,
                "date_new" to utc(rewardDate(r))) + counts(r, student)
        }
        return json
    }

    private fun fullStudentJson(s: Student): Map<String, Any?> = linkedMapOf(
        "id" to s.id, "email" to s.email, "name" to "${s.first_name} ${s.last_name}".trim(),
        "first_name" to s.first_name, "last_name" to s.last_name,
        // Stored as the app sends it (a local date); the app reads this field as a UTC date-time.
        "date_of_birth" to s.date_of_birth?.let { utc(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it)!!) },
        "gender" to s.gender, "points" to s.points, "date_created" to utc(s.date_created),
        "has_been_referred" to s.has_been_referred, "referral_code" to s.referral_code,
        "brand_achievements_on" to true, "goal_achievements_on" to true,
        "plyo_uid" to s.plyo_uid, "fcm_token" to s.fcm_token, "notifications_allowed" to s.notifications_allowed,
        "date_last_prompted_for_review" to s.date_last_prompted_for_review?.let { utc(it) },
        "has_completed_review" to s.has_completed_review, "profile_image_key" to "",
        "friends" to s.friend_ids.mapNotNull { id -> students.find { it.id == id } }.map { friendJson(it) },
        "sessions" to sessions.filter { it.student_id == s.id && !it.current }.map { sessionJson(it) },
        "promocodes" to redemptions.filter { it.student_id == s.id && it.code.isNotEmpty() }.map { promoCodeJson(it) },
        "university" to university(s.university_id)?.let { universityJson(it) },
        "locations" to s.location_ids.map { locationJson(location(it)!!) })

    /*------------------------------- Values ----------------------------------------------------*/

    private fun utcFormat() = SimpleDateFormat(UTC_FORMAT, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun utc(date: Date): String = utcFormat().format(date)
    private fun parseUTC(text: String?): Date =
        try { utcFormat().parse(text!!)!! } catch (e: Exception) { throw Fail(400, "Bad date: $text") }

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.double(key: String): Double? = str(key)?.toDoubleOrNull()
    private fun JsonObject.int(key: String): Int? = double(key)?.toInt()
    private fun JsonObject.bool(key: String): Boolean? = str(key)?.toBooleanStrictOrNull()

    // One Int per activity type, sent as steps_<field>, gym_<field> and heart_rate_<field>; all are required.
    private fun perActivityType(p: JsonObject, field: String): Map<String, Int> = ACTIVITY_TYPES.associateWith {
        val key = it.replace(' ', '_') + "_" + field
        p.int(key) ?: throw Fail(400, "Missing $key")
    }

    private fun request(kind: String, p: JsonObject, vararg keys: String): Any? {
        requests.add(Request(kind, keys.associateWith { p.str(it) ?: "" }))
        return null
    }

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val rad = Math.PI / 180
        val a = sin((lat2 - lat1) * rad / 2).pow(2) + cos(lat1 * rad) * cos(lat2 * rad) * sin((lng2 - lng1) * rad / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }
}
