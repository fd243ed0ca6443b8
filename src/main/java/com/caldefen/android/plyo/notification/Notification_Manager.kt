package com.caldefen.android.plyo.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.rewards.MerchantProfileActivity
import com.caldefen.android.plyo.models.realm.Student

/**
 * Posts the app's notifications. Every instance registers the same three channels, so it must be
 * built before anything is posted on them.
 */
class Notification_Manager {
  private var stored_context: Context  // store reference to the context provided during class construction

  // Included in the constructor, a reference to the context used to get access to the notification service
  constructor(context: Context) {
    stored_context = context
    // Registers "plyo_channel_id", which sendNotification posts to by default. Registering an id
    // that already exists only refreshes its name and description.
    createNotificationChannel() // needed after Oreo update

    // create notification channels
    createNotificationChannel(
      context.getString(R.string.fcm_notification_channel_id),
      context.getString(R.string.fcm_notification_channel_name),
      context.getString(R.string.fcm_notification_channel_description)
    )
    createNotificationChannel(
      context.getString(R.string.cnc_notification_channel_id),
      context.getString(R.string.cnc_notification_channel_name),
      context.getString(R.string.cnc_notification_channel_description)
    )
  }

  fun sendNotification(title: String, content: String, image_bitmap: Bitmap? = null, channel: String = "plyo_channel_id", icon: Int = R.drawable.points_icon) {
    val intent = Intent(stored_context, HomeActivity::class.java)
    // link the notification to the intent
    val pendingIntent = TaskStackBuilder.create(stored_context).run {
      addParentStack(HomeActivity::class.java)
      addNextIntent(intent)
      // Request code 0 is shared with sendCheckoutCampaignNotification, and FLAG_UPDATE_CURRENT
      // lets the latest call replace the extras of a matching pending intent.
      getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    val builder = NotificationCompat.Builder(stored_context, channel)
      .setContentTitle(title)
      .setStyle(
        NotificationCompat.BigTextStyle().bigText(content)
      )
      .setSmallIcon(icon)
      .setContentIntent(pendingIntent)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setAutoCancel(true)  // closes notification automatically when tapped, all we want to do is open the app

    // Allows a picture to be displayed in the notification
    if (image_bitmap != null) {
      // A builder keeps one style, so this BigPictureStyle replaces the BigTextStyle set above.
      // bigLargeIcon(null) hides the large icon once the notification is expanded.
      builder
        .setLargeIcon(image_bitmap)
        .setStyle(NotificationCompat.BigPictureStyle()
          .bigPicture(image_bitmap)
          .bigLargeIcon(null))
    }
    with(stored_context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
      // Every notification from this class uses id 0, so each one replaces the one shown before.
      notify(0, builder.build()) // stores notification information and sends via system manager
    }
  }

  // opens the merchant profile when an advertiser is given, otherwise the home screen
  fun sendCheckoutCampaignNotification(title: String, content: String, image_bitmap: Bitmap? = null, advertiser_id: Int? = null, checkout_notification_impression_id: Int? = null, icon: Int = R.drawable.points_icon) {
    // The copies keep the raw text when no student id is known.
    var title_temp = title
    var content_temp = content

    val pendingIntent = TaskStackBuilder.create(stored_context).run {
      val intent = if (advertiser_id != null) {
        val temp = Intent(stored_context, MerchantProfileActivity::class.java)
        temp.putExtra("merchant_id", advertiser_id)
        temp.putExtra("from_notification", true)
        addParentStack(MerchantProfileActivity::class.java)
        temp
      } else {
        val temp = Intent(stored_context, HomeActivity::class.java)
        addParentStack(HomeActivity::class.java)
        temp
      }

      // allow this to get forwarded to Merchant Profile, and elsewhere
      if (checkout_notification_impression_id != null) {
        intent.putExtra("checkout_notification_impression_id", checkout_notification_impression_id)
      }
      addNextIntent(intent)
      getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    // the notification is only sent when a student is stored
    val student = Student.getStudentFromRealm()
    // With no stored student nothing is posted, although the pending intent is already built.
    if (student != null) {
      // replace the first name and current points placeholders with real values
      if (student.id != 0) {
        // Matching is case-sensitive. Title and content both replace "{current-points}".
        title_temp = title.replace("{first-name}", student.firstName, ignoreCase = false).replace("{current-points}", student.points.toString(), ignoreCase = false)
        content_temp = content.replace("{first-name}", student.firstName, ignoreCase = false).replace("{current-points}", student.points.toString(), ignoreCase = false)
      }

      val builder = NotificationCompat.Builder(stored_context, stored_context.getString(R.string.cnc_notification_channel_id))
        .setContentTitle(title_temp)
        .setStyle(
          NotificationCompat.BigTextStyle().bigText(content_temp)
        )
        .setSmallIcon(icon)
        .setContentIntent(pendingIntent)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true)  // closes notification automatically when tapped, all we want to do is open the app

      // Allows a picture to be displayed in the notification
      if (image_bitmap != null) {
        // crop the center 256x256 of the image
        val image_edited = Bitmap.createBitmap(image_bitmap,
          Math.max((image_bitmap.width - 256) / 2, 0),
          Math.max((image_bitmap.height - 256) / 2, 0),
          Math.min(image_bitmap.width, 256),
          Math.min(image_bitmap.height, 256)
        )
        // Only the crop is used, as the large icon. A 400x300 image is cut from (72, 22); a side
        // shorter than 256 px is kept whole.
        builder.setLargeIcon(image_edited)
      }
      with(stored_context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
        // Id 0 is shared with sendNotification, so either method replaces the other's
        // notification.
        notify(0, builder.build()) // stores notification information and sends via system manager
      }
    }
  }

  // just need to create the notification channel; depends on having a stored context to access the notification service
  private fun createNotificationChannel(channel: String = "plyo_channel_id", name: String = "Plyo", description: String = "Notifications when entering or exiting exercise area.") {
    // only technically needed for API 26 and above
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Once a channel exists, its importance can't be changed from code.
      val importance = NotificationManager.IMPORTANCE_DEFAULT
      val notificationChannel = NotificationChannel(channel, name, importance).apply {
        this.description = description
      }
      val notificationManager = stored_context.getSystemService(NotificationManager::class.java)!!
      notificationManager.createNotificationChannel(notificationChannel)
    }
  }

}
