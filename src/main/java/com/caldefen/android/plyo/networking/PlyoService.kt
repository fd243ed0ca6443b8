/*
 * Declares the Retrofit endpoints of the Plyo backend that the *_Networking wrappers call: each
 * method maps one HTTP path to a Call that the wrapper enqueues, and the Call's type argument
 * names the object the response is parsed into. Most endpoints are POSTs with a JSON body built
 * from a map; only getUniversities and updateLocations send query parameters instead. Some
 * endpoints form sequences that callers must follow in order. Sign-up goes from a provisional
 * account, to verifying the mailed code, to creating the student with that code and a password. A
 * password reset goes from request, to verify, to complete.
 */
package com.caldefen.android.plyo.networking

import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.in_memory.Redemption
import com.caldefen.android.plyo.models.realm.Friend
import com.caldefen.android.plyo.models.realm.PromoCode
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.University
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.networking.parser_classes.CheckoutNotificationImpression
import com.caldefen.android.plyo.networking.parser_classes.DateOfBirth
import com.caldefen.android.plyo.networking.parser_classes.Gender
import com.caldefen.android.plyo.networking.student_networking.HasGroupSessionsForReview
import com.caldefen.android.plyo.networking.student_networking.HasRedemptionsForReview
import com.caldefen.android.plyo.networking.student_networking.NotificationsAllowed
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The Plyo REST API. Every body is a JSON object built from the map the *_Networking class fills.
 * Paths are relative to each wrapper's base URL (.../v10/ or .../v9/).
 *
 * @JvmSuppressWildcards keeps Map<String, Any?> a plain java.util.Map<String, Object>, which
 * Retrofit requires. Each Call<T> names the type whose Gson adapter (registered by the wrapper)
 * parses the response.
 */
@JvmSuppressWildcards
interface PlyoService {

    // Sign in, sign up and password reset (client keyed by email)

    @POST("students/sign_in")
    fun signInPlyoUser(@Body body: Map<String, Any?>): Call<Student>

    /**
     * First step of the reset: the server mails a code to the email in the body, which the verify
     * and complete steps below then use.
     */
    @POST("students/password_reset")
    fun createPlyoUserPasswordReset(@Body body: Map<String, Any?>): Call<Void>

    @POST("students/password_reset/verify")
    fun verifyPlyoUserPasswordReset(@Body body: Map<String, Any?>): Call<Void>

    /**
     * Last reset step; it answers with the signed-in Student, so the caller can store it like a
     * sign-in result.
     */
    @POST("students/password_reset/complete")
    fun completePlyoUserPasswordReset(@Body body: Map<String, Any?>): Call<Student>

    /**
     * Sign-up starts here and may be repeated to mail a fresh code; verifyProvisionalAccount
     * checks that code, and createStudent then sends email, verification_code and password
     * together.
     */
    @POST("students/provisional")
    fun createProvisionalAccount(@Body body: Map<String, Any?>): Call<Void>

    @POST("students/provisional/verify")
    fun verifyProvisionalAccount(@Body body: Map<String, Any?>): Call<Void>

    @POST("students")
    fun createStudent(@Body body: Map<String, Any?>): Call<Student>

    // Student updates

    @POST("students/update_fcm_token")
    fun updateStudentFCMToken(@Body body: Map<String, Any?>): Call<Void>

    @POST("students/update_date_last_prompted_for_review")
    fun updateStudentDateLastPromptedForReview(@Body body: Map<String, Any?>): Call<Void>

    @POST("students/update_has_completed_review")
    fun updateStudentHasCompletedReview(@Body body: Map<String, Any?>): Call<Void>

    /**
     * Unlike the other student updates, which return Void, this one and the two below parse a
     * small confirmation object from the response.
     */
    @POST("students/update_notifications_allowed")
    fun updateStudentNotificationsAllowed(@Body body: Map<String, Any?>): Call<NotificationsAllowed>

    @POST("students/update_date_of_birth")
    fun updateDateOfBirth(@Body body: Map<String, Any?>): Call<DateOfBirth>

    @POST("students/update_gender")
    fun updateGender(@Body body: Map<String, Any?>): Call<Gender>

    /**
     * A POST even though it only reads: the student's identifiers travel in the JSON body.
     */
    @POST("students/has_redemptions_for_review")
    fun retrieveStudentHasRedemptionsForReview(@Body body: Map<String, Any?>): Call<HasRedemptionsForReview>

    @POST("students/has_group_sessions_for_review")
    fun retrieveStudentHasGroupSessionsForReview(@Body body: Map<String, Any?>): Call<HasGroupSessionsForReview>

    /**
     * Answers with the whole updated Student, not just the changed field.
     */
    @POST("students/update_university")
    fun updateUniversity(@Body body: Map<String, Any?>): Call<Student>

    // Universities and requests

    @GET("universities")
    fun getUniversities(@QueryMap query: Map<String, Any>): Call<List<University>>

    @POST("university_requests")
    fun createUniversityRequest(@Body body: Map<String, Any?>): Call<Void>

    @POST("gym_requests")
    fun createGymRequest(@Body body: Map<String, Any?>): Call<Void>

    @POST("merchant_requests")
    fun createMerchantRequest(@Body body: Map<String, Any?>): Call<Void>

    // Locations

    @POST("locations/check")
    fun checkLocations(@Body body: Map<String, Any?>): Call<List<RealmLocation>>

    /**
     * Retrofit adds one location_ids[] parameter per list element, so the ids 3 and 5 give two
     * repeated query parameters; an empty list adds none.
     */
    @GET("locations")
    fun updateLocations(@Query("plyo_uid") plyo_uid: String,
                        @Query("location_ids[]") location_ids: List<Int>): Call<List<RealmLocation>>

    @POST("locations/nearby")
    fun getNearbyLocations(@Body body: Map<String, Any?>): Call<List<RealmLocation>>

    /**
     * The add and remove calls return no body, so callers learn only success or failure from the
     * status.
     */
    @POST("students/locations/add")
    fun addPrivateLocation(@Body body: Map<String, Any?>): Call<Void>

    @POST("students/locations/remove")
    fun removePrivateLocation(@Body body: Map<String, Any?>): Call<Void>

    // Sessions

    @POST("sessions/create")
    fun createSession(@Body body: Map<String, Any?>): Call<Session?>

    /**
     * The nullable Session type lets the wrapper's callback accept an empty body.
     */
    @POST("sessions/end")
    fun endSession(@Body body: Map<String, Any?>): Call<Session?>

    @POST("sessions/add_friend")
    fun makeGroupSession(@Body body: Map<String, Any?>): Call<Friend?>

    /**
     * The reupload endpoints parse a non-null Session, unlike createSession and endSession.
     */
    @POST("sessions/reupload_create")
    fun reuploadCreatedSession(@Body body: Map<String, Any?>): Call<Session>

    @POST("sessions/reupload_end")
    fun reuploadEndedSession(@Body body: Map<String, Any?>): Call<Session>

    // Merchants (advertisers), rewards and redemptions

    @POST("advertisers")
    fun getAdvertisers(@Body body: Map<String, Any?>): Call<ArrayList<Merchant>>

    /**
     * Answers with a single Merchant, whereas getAdvertisers answers with a list.
     */
    @POST("advertisers/retrieve")
    fun retrieveAdvertiser(@Body body: Map<String, Any?>): Call<Merchant>

    @POST("advertisers/retrieve_for_notification")
    fun retrieveAdvertiserForNotification(@Body body: Map<String, Any?>): Call<Merchant>

    /**
     * Redemption_Networking sends student_id, plyo_uid and reward_id here and gets the promo code
     * back.
     */
    @POST("redemptions")
    fun createRedemption(@Body body: Map<String, Any?>): Call<PromoCode>

    /**
     * Takes student_id and plyo_uid and answers with the student's redemption history.
     */
    @POST("redemptions/retrieve")
    fun getRedemptions(@Body body: Map<String, Any?>): Call<ArrayList<Redemption>>

    /**
     * Despite the get prefix, this posts to the create path and parses the impression the server
     * returns.
     */
    @POST("checkout_notification_impressions/create")
    fun getCheckoutNotification(@Body body: Map<String, Any?>): Call<CheckoutNotificationImpression>

    /**
     * Returns no body.
     */
    @POST("checkout_notification_impressions/update")
    fun updateCheckoutNotificationImpression(@Body body: Map<String, Any?>): Call<Void>

    // Referrals

    @POST("referrals")
    fun createReferral(@Body body: Map<String, Any?>): Call<Referral?>

    /**
     * Referral, NewReferralCount and ReferralCode resolve from this package without imports; each
     * Call allows a null body.
     */
    @POST("referrals/new_count")
    fun retrieveNewReferralCount(@Body body: Map<String, Any?>): Call<NewReferralCount?>

    @POST("students/referral_code")
    fun retrieveReferralCode(@Body body: Map<String, Any?>): Call<ReferralCode?>

    // Activity stats

    @POST("activity_stats/update_indexes")
    fun updateActivityStatIndexes(@Body body: Map<String, Any?>): Call<Void>

    @POST("activity_stats/update_tracking")
    fun updateActivityStatTracking(@Body body: Map<String, Any?>): Call<Void>

    /**
     * The only activity-stat update that parses a response body.
     */
    @POST("activity_stats/update_goals")
    fun updateActivityStatGoals(@Body body: Map<String, Any?>): Call<ActivityStatGoals>
}
