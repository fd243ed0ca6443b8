/*
 * Fetches a checkout notification campaign for a session and shows it as a notification. It also
 * posts an impression id back to the service. getCheckoutNotification sends the student and the
 * session time. On a usable reply it loads the campaign image with Picasso and sends a campaign
 * notification. Otherwise it falls back to the caller's default title and content. The fallback
 * covers a network failure, an empty body and a returned id of 0.
 */
package com.caldefen.android.plyo.networking

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.parser_classes.CheckoutNotificationImpression
import com.caldefen.android.plyo.notification.Notification_Manager
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CheckoutNotificationCampaign_Networking(plyo_uid: String) {

    private val service = Retrofit.Builder()
        .baseUrl("https://api.service.example/v10/")
        .client(PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PlyoService::class.java)

    //****************************************
    //* 1) Get checkout notification campaign*
    //* 2) Update checkout impression        *
    //****************************************

    fun getCheckoutNotification(session_time: Int, default_title: String, default_content: String) {

        // The callback is built before the student lookup. If no student is stored, the method
        // returns before enqueuing, so no notification of any kind is shown.
        val callback = object: Callback<CheckoutNotificationImpression> {

            override fun onFailure(call: Call<CheckoutNotificationImpression>, t: Throwable) {

                CaldeFen.mCaldeFen.notification_manager.sendNotification(
                    default_title,
                    default_content)
            }

            override fun onResponse(call: Call<CheckoutNotificationImpression>,
                                    response: Response<CheckoutNotificationImpression>) {

                // Retrofit leaves body() null for unsuccessful HTTP responses as well as for empty
                // ones, so both cases end in the default notification.
                if (response.body() == null) {
                    CaldeFen.mCaldeFen.notification_manager.sendNotification(
                        default_title,
                        default_content)
                } else {

                    // Any non-zero id is treated as a real campaign reply. The same id is passed
                    // to sendCheckoutCampaignNotification along with the advertiser id.
                    if (response.body()!!.id != 0) {

                        (Picasso.get()
                            .load("https://cdn.service.example/reward-images/" +
                                    response.body()!!.checkout_notification_campaign.image_key)
                            .into(object : Target {

                                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {

                                    CaldeFen.mCaldeFen.notification_manager.sendCheckoutCampaignNotification(
                                        response.body()!!.checkout_notification_campaign.title,
                                        response.body()!!.checkout_notification_campaign.description,
                                        bitmap,
                                        response.body()!!.checkout_notification_campaign.advertiser_id,
                                        response.body()!!.id)
                                }

                                // If the image cannot be loaded, the campaign notification is
                                // still sent, just without a bitmap.
                                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

                                    CaldeFen.mCaldeFen.notification_manager.sendCheckoutCampaignNotification(
                                        response.body()!!.checkout_notification_campaign.title,
                                        response.body()!!.checkout_notification_campaign.description,
                                        null,
                                        response.body()!!.checkout_notification_campaign.advertiser_id,
                                        response.body()!!.id)
                                }

                                // Nothing is shown while the image loads.
                                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                                }
                            }))

                    } else {

                        //The checkout notification campaign was empty. Send default message

                        CaldeFen.mCaldeFen.notification_manager.sendNotification(
                            default_title,
                            default_content)
                    }
                }
            }

        }

        val student = Student.getStudentFromRealm() ?: return

        val params = HashMap<String, Any>()
        params["student_id"] = student.id
        params["plyo_uid"] = student.plyo_uid
        // session_time is forwarded unchanged from the caller.
        params["session_time"] = session_time

        val call = service.getCheckoutNotification(params)
        call.enqueue(callback)
    }

    /**
     * Both handlers are empty, so the outcome is ignored. Nothing is sent when no student is
     * stored.
     */
    fun updateCheckoutNotificationImpression(checkout_notification_impression_id: Int) {

        val callback = object: Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {}
            override fun onFailure(call: Call<Void>, t: Throwable) {}
        }

        val student = Student.getStudentFromRealm() ?: return

        val params = HashMap<String, Any>()
        params["student_id"] = student.id
        params["plyo_uid"] = student.plyo_uid
        params["checkout_notification_impression_id"] = checkout_notification_impression_id

        val call = service.updateCheckoutNotificationImpression(params)
        call.enqueue(callback)
    }
}
