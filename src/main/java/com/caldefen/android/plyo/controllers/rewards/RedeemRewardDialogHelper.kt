/*
 * Shows one reward in a custom dialog, runs its redemption through a server call, and then turns
 * the main button into a "use" action. setUpReward must run first: it stores the reward, which
 * later methods read with !!, fills the texts and restores the button state from a PromoCode saved
 * in Realm within the last day. A button tap either opens a confirmation alert that leads to
 * redeemReward, or, once stored_promocode is set, goes to didTapUse to copy the code or open the
 * link. The flags redeeming and redeemed and the field stored_promocode are shared between the
 * click handlers, the network callback and the cancel listener.
 */
package com.caldefen.android.plyo.controllers.rewards

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.firebase.analytics.FirebaseAnalytics
import com.caldefen.android.plyo.BaseDialogHelper
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.models.in_memory.Reward
import com.caldefen.android.plyo.models.realm.PromoCode
import com.caldefen.android.plyo.models.realm.PromoCodeInterface
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.Redemption_Networking
import com.caldefen.android.plyo.networking.student_networking.Student_Networking

import io.realm.Realm

import java.util.Calendar
import java.util.Date

import org.jetbrains.anko.runOnUiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The constructor context is used only to inflate the layout and build the builder; every later
 * call uses dialogView.context instead.
 */
class RedeemRewardDialogHelper(context: Context) : BaseDialogHelper() {
    override val dialogView: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.redeem_reward_dialog, null)
    }

    /**
     * Building this reads dialogView, so the lazy inflation already happens while the object is
     * constructed.
     */
    override val builder = AlertDialog.Builder(context, R.style.PlyoCustomDialogTheme).setView(dialogView)

    private val title_textview by lazy { dialogView.findViewById<TextView>(R.id.title_textview) }
    private val description_textview by lazy { dialogView.findViewById<TextView>(R.id.description_textview) }
    private val redemption_description_textview by lazy { dialogView.findViewById<TextView>(R.id.redemption_description_textview) }
    private val redemption_button by lazy { dialogView.findViewById<Button>(R.id.redemption_button) }

    var reward: Reward? = null

    /**
     * While this is null, a tap opens the confirmation alert; once it holds any value, including
     * the empty string set for link rewards, a tap goes to didTapUse.
     */
    var stored_promocode: String? = null

    /**
     * redeeming blocks a second request while one is in flight; redeemed is set only after a
     * successful response and is read by the cancel listener.
     */
    var redeeming = false
    var redeemed = false

    fun setUpReward(reward: Reward) {

        // Only after a successful redemption of a non-raffle reward does this ask the server about
        // a review, and only if the student has not reviewed and was last prompted over 180 days
        // ago. A student must be stored in Realm, or the !! throws.
        this.onCancelListener {
            if (redeemed && this.reward != null) {
                if (!this.reward!!.is_raffle) {
                    val student = Student.getStudentFromRealm()!!

                    if (!student.has_completed_review &&
                        student.isDaysSinceDateLastPromptedForReview(over = 180)) {
                        Student_Networking(student.plyo_uid).retrieveStudentHasRedemptionsForReview(id = student.id, plyo_uid = student.plyo_uid)
                    }
                }
            }
        }

        this.reward = reward

        title_textview.text = reward.title

        description_textview.text = reward.description

        // is_raffle is consulted only when the reward is neither a promo code nor online, so an
        // online raffle gets the online link text.
        if (reward.redeem_through_promocode) {
            if (reward.redeem_online) {
                redemption_description_textview.text = dialogView.context.getString(R.string.online_promocode_redemption_description)
            } else {
                redemption_description_textview.text = dialogView.context.getString(R.string.in_store_promocode_redemption_description)
            }
        } else {
            if (reward.redeem_online) {
                redemption_description_textview.text = dialogView.context.getString(R.string.online_link_redemption_description)
            } else {
                if (reward.is_raffle) {
                    redemption_description_textview.text = dialogView.context.getString(R.string.raffle_redemption_description)
                } else {
                    redemption_description_textview.text = dialogView.context.getString(R.string.in_store_redemption_description)
                }
            }
        }

        // update button if we have a code that has not expired yet
        val realm = Realm.getDefaultInstance()
        // The window runs from one calendar day ago to now: opened at 10:00, a code saved at 11:00
        // the previous day matches, one saved at 09:00 does not.
        val cal: Calendar = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_MONTH, -1)
        val dateBefore24Hours: Date = cal.time

        val promocode = realm.where(PromoCode::class.java).equalTo("reward_id", reward.id)
            .between("date_modified", dateBefore24Hours, Date()).findFirst()

        if (promocode != null) {
            // An empty code comes from the link record saved in onResponse, so only the tapped
            // styling is restored.
            if (promocode.code.isEmpty()) {
                setRedemptionButtonAsTapped()
            } else {
                setRedemptionButtonAsPromoCodeTapped(promocode.code)
            }
        }
        realm.close()

        // Which confirmation text appears follows the same four cases as the description above,
        // but the title switches to the cashier wording for in-store rewards.
        redemption_button.setOnClickListener {
            if (stored_promocode != null) {
                didTapUse()
            } else {
                if (reward.redeem_through_promocode) {
                    if (reward.redeem_online) {
                        val alert_title = dialogView.context.getString(R.string.confirm_redemption_alert_title)
                        val alert_description = dialogView.context.getString(R.string.online_promocode_alert_description)

                        showConfirmRedemptionAlert(alert_title, alert_description)
                    } else {
                        val alert_title = dialogView.context.getString(R.string.present_cashier_alert_title)
                        val alert_description = dialogView.context.getString(R.string.in_store_promocode_alert_description)

                        showConfirmRedemptionAlert(alert_title, alert_description)
                    }
                } else {
                    if (reward.redeem_online) {
                        val alert_title = dialogView.context.getString(R.string.confirm_redemption_alert_title)
                        val alert_description = dialogView.context.getString(R.string.online_link_alert_description)

                        showConfirmRedemptionAlert(alert_title, alert_description)
                    } else {
                        if (reward.is_raffle) {
                            val alert_title = dialogView.context.getString(R.string.confirm_redemption_alert_title)
                            val alert_description = dialogView.context.getString(R.string.raffle_alert_description)

                            showConfirmRedemptionAlert(alert_title, alert_description)
                        } else {
                            val alert_title = dialogView.context.getString(R.string.present_cashier_alert_title)
                            val alert_description = dialogView.context.getString(R.string.in_store_alert_description)

                            showConfirmRedemptionAlert(alert_title, alert_description)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the positive button starts redeemReward; this alert is separate from the reward dialog
     * and leaves it open.
     */
    fun showConfirmRedemptionAlert(title: String, message: String) {
        val dialog = AlertDialog.Builder(dialogView.context, R.style.PlyoAlertDialogTheme)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Redeem") { dialog, which ->
                redeemReward()
            }
            .setNegativeButton("Not now") { dialog, which ->
                dialog?.dismiss()
            }
            .create()

        dialog.show()
    }

    /**
     * Relies on setUpReward having set reward.
     */
    fun didTapUse() {
        if (reward!!.redeem_through_promocode) {
            usePromoCode()
        } else {
            useRewardLink()
        }
    }

    private fun usePromoCode() {
        val clipboard =
            dialogView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip: ClipData = ClipData.newPlainText("promocode", stored_promocode!!)
        clipboard.setPrimaryClip(clip)

        val dialog = AlertDialog.Builder(dialogView.context, R.style.PlyoAlertDialogTheme)
            .setTitle("Code Copied to Clipboard!")
            .setMessage("To browse the website and use your code, tap “USE CODE.”")
            .setNeutralButton("Later") { dialog, which ->
                dialog?.dismiss()
            }
            .setPositiveButton("Use code") { dialog, which ->
                val merchant = reward!!.merchant

                // The URL falls back from android_link_url to link_url to the merchant's website,
                // taking the first that is not empty.
                val website_url = if (reward!!.android_link_url.isNotEmpty()) reward!!.android_link_url else if (reward!!.link_url.isNotEmpty()) reward!!.link_url else merchant.website_url

                val openURL = Intent(Intent.ACTION_VIEW)
                openURL.data = Uri.parse(website_url)
                dialogView.context.startActivity(openURL)
            }
            .create()

        dialog.show()
    }

    private fun useRewardLink() {
        val dialog = AlertDialog.Builder(dialogView.context, R.style.PlyoAlertDialogTheme)
            .setTitle("Your Link is Ready!")
            .setMessage("To be redirected to your exclusive discount link, tap “Use Now.”")
            .setNeutralButton("Later") { dialog, which ->
                dialog?.dismiss()
            }
            .setPositiveButton("Use now") { dialog, which ->
                val merchant = reward!!.merchant

                val website_url = if (reward!!.android_link_url.isNotEmpty()) reward!!.android_link_url else if (reward!!.link_url.isNotEmpty()) reward!!.link_url else merchant.website_url

                val openURL = Intent(Intent.ACTION_VIEW)
                openURL.data = Uri.parse(website_url)
                dialogView.context.startActivity(openURL)
            }
            .create()

        dialog.show()
    }

    /**
     * The reward is captured here so the callback acts on the reward current when the request was
     * sent. If no student is found, no request is made and redeeming stays true, so later calls
     * return at once.
     */
    public fun redeemReward() {
        if (redeeming) {
            return
        }
        redeeming = true
        val reward_to_redeem = this.reward!!
        val callback = object: Callback<PromoCode> {

            override fun onFailure(call: Call<PromoCode>, t: Throwable) {
                // redeeming is reset only when the view is still attached; otherwise it stays true
                // and no error is shown.
                if (dialogView.isAttachedToWindow) {
                    val title = "Error"
                    val message = "Failed to redeem."

                    val dialog = AlertDialog.Builder(dialogView.context, R.style.PlyoAlertDialogTheme)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("Okay") { dialog, which ->
                            dialog?.dismiss()
                        }
                        .create()

                    dialog.show()

                    redeeming = false
                }
            }

            override fun onResponse(call: Call<PromoCode>, response: Response<PromoCode>?) {
                // A null or non-2xx response is routed into onFailure with a built exception, so
                // both paths share the error alert.
                if (response?.isSuccessful != true) {
                    onFailure(call, Exception("Redemption refused: HTTP ${response?.code()}"))
                    return
                }

                // Set first so the cancel listener sees the redemption even if a later step
                // throws.
                redeemed = true

                // The point deduction is posted to the UI thread and reads this.reward, not
                // reward_to_redeem.
                subtractRewardCost()

                if (reward_to_redeem.redeem_through_promocode) {
                    // A promo-code reward expects a body; a successful response without one throws
                    // here.
                    val promocode = response!!.body()!!

                    if (reward_to_redeem.redeem_online) {
                        // Only online codes are saved, so the 24-hour lookup in setUpReward never
                        // restores an in-store code.
                        val model: PromoCodeInterface = PromoCode.promocode_model
                        val realm = Realm.getDefaultInstance()
                        model.addPromoCode(realm, promocode)
                        realm.close()
                    }

                    setRedemptionButtonAsPromoCodeTapped(promocode.code)
                } else {
                    // This sets stored_promocode to an empty string only when the reward has a
                    // link_url, so the next tap opens the link.
                    setRedemptionButtonAsTapped()
                    if (reward_to_redeem.link_url.isNotEmpty()) {
                        // The record has no code, which setUpReward reads as "restore the link
                        // button" within the next day.
                        val promocode = PromoCode(reward_id = reward_to_redeem.id, date_modified = Date())
                        val model: PromoCodeInterface = PromoCode.promocode_model
                        val realm = Realm.getDefaultInstance()
                        model.addPromoCode(realm, promocode)
                        realm.close()
                    } else {
                        if (reward_to_redeem.is_raffle) {
                            // The entry count is raised only on the in-memory reward, and the
                            // rewards screen is reloaded to show it.
                            reward_to_redeem.current_raffle_entries++
                            CaldeFen.mCaldeFen.reloadRewardsActivity()
                        }
                        redemption_button.text = "REDEEMED"
                        redemption_button.isEnabled = false
                    }
                }

                (dialogView.context.applicationContext as CaldeFen).reloadRewardsActivity()

                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(dialogView.context)
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.AFFILIATION, reward_to_redeem.merchant.name)
                bundle.putString(FirebaseAnalytics.Param.CAMPAIGN, reward_to_redeem.title)
                // The event carries the merchant name as affiliation and the reward title as
                // campaign.
                mFirebaseAnalytics.logEvent("reward_redeemed", bundle)

                redeeming = false
            }
        }

        val student = Student.getStudentFromRealm()
        student?.let {
            Redemption_Networking(student.plyo_uid).createRedemption(callback,
                reward_to_redeem.id
            )
        }
    }

    private fun setRedemptionButtonAsTapped() {
        redemption_button.setTextColor(
            ContextCompat.getColor(
                dialogView.context,
                R.color.colorPlyoBlue
            )
        )
        redemption_button.setBackgroundResource(R.drawable.rounded_white_button_border)

        // Only link rewards that are not promo codes get a stored value and the "TAP TO USE"
        // label; other rewards keep the button text and only change colour.
        if (reward!!.link_url.isNotEmpty() && (!reward!!.redeem_through_promocode)) {
            stored_promocode = ""

            val tapped = "TAP TO USE"
            val spannableString = SpannableString(tapped)
            // Ten characters, so the span covers the whole label.
            spannableString.setSpan(RelativeSizeSpan(1.2F), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            redemption_button.text = spannableString
        }
    }

    private fun setRedemptionButtonAsPromoCodeTapped(code: String) {
        setRedemptionButtonAsTapped()

        if (reward!!.redeem_online) {
            stored_promocode = code
            val tapped = "Tap to use:"
            val spannableString = SpannableString("$tapped\n$code")
            // "Tap to use:" has 11 characters, so the first span covers it plus the newline at
            // index 11 at 0.7x. The second runs from 11 to 12 plus the code length at 1.2x: for
            // "SAVE10" that is 11 to 18, the end of the string. The newline gets both spans.
            spannableString.setSpan(RelativeSizeSpan(0.7F), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(RelativeSizeSpan(1.2F), 11, 11+code.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            redemption_button.text = spannableString
        } else {
            // In-store codes are shown as plain text and the button is disabled; stored_promocode
            // is left unset because the tapped styling sets it only for non-promo-code rewards.
            redemption_button.text = code
            redemption_button.textSize = 18F
            redemption_button.isEnabled = false
        }
    }

    private fun subtractRewardCost() {
        // Subtracts point_cost from the student's points inside a Realm transaction. The rewards
        // screen is reloaded here as well as in onResponse, so a redemption triggers both reloads.
        CaldeFen.mCaldeFen.runOnUiThread {
            val student = Student.getStudentFromRealm()!!

            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()

            student.points = student.points - reward!!.point_cost

            realm.commitTransaction()
            realm.close()

            (dialogView.context.applicationContext as CaldeFen).reloadRewardsActivity()
        }
    }
}
