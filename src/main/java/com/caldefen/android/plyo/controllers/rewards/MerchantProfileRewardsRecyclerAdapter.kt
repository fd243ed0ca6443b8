/*
 * Shows a merchant's profile as a list: one header row for the merchant, then one card per reward,
 * either text-only or with a downloaded image. The adapter picks each row's type from its position
 * and the reward's image key. It binds rows through their holders, shifting reward indexes by one
 * because the header takes position 0. Each reward holder reports back to the adapter on bind;
 * once every new reward id gathered in getItemCount has been seen, the merchant's click record is
 * saved and the merchants screen reloads. Tapping a reward either explains why it can't be
 * redeemed or opens the redeem dialog.
 */
package com.caldefen.android.plyo.controllers.rewards

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.inflate
import com.caldefen.android.plyo.location.Location_Helpers
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.in_memory.Reward
import com.caldefen.android.plyo.models.realm.MerchantProfileClickedRecord
import com.caldefen.android.plyo.models.realm.PromoCode
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.networking.CircleTransform
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import org.jetbrains.anko.dip

class MerchantProfileRewardsRecyclerAdapter(
    private val rewards: ArrayList<Reward>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Ids of rewards flagged as new, filled as a side effect of getItemCount; it only grows, so
     * ids stay even if the list changes.
     */
    var all_new_reward_ids = mutableSetOf<Int>()
    /**
     * Ids of rewards whose rows have reached setUpNewReward; compared against all_new_reward_ids
     * to decide when every new reward has been shown.
     */
    var seen_reward_ids = mutableSetOf<Int>()

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    val NORMAL = 0
    val IMAGE = 1
    val HEADER = 2
    /**
     * Must be assigned before the header row at position 0 is bound, or bindMerchant throws.
     */
    lateinit var merchant: Merchant

    /**
     * Any type other than HEADER or IMAGE falls through to the plain reward layout, so NORMAL
     * needs no branch of its own.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == HEADER) {
            val inflatedView = parent.inflate(R.layout.merchant_profile_header_recyclerview_item_row, false)
            return MerchantProfileHeaderViewHolder(inflatedView)
        } else if (viewType == IMAGE) {
            val inflatedView = parent.inflate(R.layout.reward_image_recyclerview_item_row, false)
            return RewardImageViewHolder(inflatedView)
        } else {
            val inflatedView = parent.inflate(R.layout.reward_recyclerview_item_row, false)
            return RewardViewHolder(inflatedView)
        }
    }

    /**
     * RecyclerView asks for the count before it binds rows, so new reward ids are collected here
     * ahead of any seen checks. An empty reward list gives 0 rows, so not even the header is
     * shown.
     */
    override fun getItemCount(): Int {
        if (rewards.size > 0) {
            for (reward in rewards) {
                if (reward.isNewReward) {
                    all_new_reward_ids.add(reward.id)
                }
            }
            // The extra row is the merchant header.
            return rewards.size + 1
        } else {
            return 0
        }
    }

    /**
     * Example: rewards [a with no image key, b with a key] give position 0 HEADER, position 1
     * NORMAL (a) and position 2 IMAGE (b).
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return HEADER
        } else if (rewards[position - 1].image_key.isEmpty()) {
            return NORMAL
        } else {
            return IMAGE
        }
    }


    /**
     * Image holders extend RewardViewHolder, so one cast covers both reward row types.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position > 0) {
            val reward_holder = holder as MerchantProfileRewardsRecyclerAdapter.RewardViewHolder
            val reward = rewards[position-1]
            reward_holder.bindReward(reward, this)
            setImageConstraints(reward_holder, position)
        } else {
            val merchant_holder = holder as MerchantProfileRewardsRecyclerAdapter.MerchantProfileHeaderViewHolder
            merchant_holder.bindMerchant(merchant)
        }
    }

    /**
     * Top margin is always 4 dp; the last reward gets 8 dp at the bottom. With 3 rewards,
     * positions run 1 to 3, and only position 3 equals rewards.size.
     */
    fun setImageConstraints(holder: RewardViewHolder,
                            position_index: Int) {
        holder.setUpConstraints(4,
            if (position_index == rewards.size) 8 else 4)
    }

    /**
     * Runs on every bind of a reward row. Once the merchant has new rewards and each collected id
     * has been seen, the record is written and the merchants activity reloads; later binds meet
     * the same condition and repeat this.
     */
    private fun handleHasSeenReward(reward: Reward) {
        seen_reward_ids.add(reward.id)
        if (merchant.hasNewRewards() && haveSeenAllNewRewards()) {
            MerchantProfileClickedRecord.createOrUpdateRecord(merchant)
            CaldeFen.mCaldeFen.reloadMerchantsActivity()
        }
    }

    /**
     * Returns true when all_new_reward_ids is empty, so the hasNewRewards check in the caller is
     * what gates that case.
     */
    private fun haveSeenAllNewRewards(): Boolean {
        for (id in all_new_reward_ids) {
            if (!seen_reward_ids.contains(id)) {
                return false
            }
        }
        return true
    }

    class MerchantProfileHeaderViewHolder(v: View):
        RecyclerView.ViewHolder(v) {
        private lateinit var merchant: Merchant
        var view = v

        /**
         * Fills name, description, distance or location text, the website or directions link, and
         * the round sponsor logo.
         */
        fun bindMerchant(merchant: Merchant) {
            this.merchant = merchant
            view.findViewById<TextView>(R.id.title_textView).text = merchant.name
            view.findViewById<TextView>(R.id.description_textView).text = merchant.description
            if (merchant.isLocal) {
                // distance is stored in meters and shown in miles; a merchant without one (not yet
                // arranged, featured or loaded from a notification) is measured here
                if (merchant.distance_from_current_location < Double.MAX_VALUE) {
                    // Example: 1609.34 m times 0.000621371 gives about 1.00, shown as "1.00 mi"
                    // after the capitalized store location.
                    view.findViewById<TextView>(R.id.location_textView).text =
                        merchant.store_location.capitalize() + "  " + String.format("%.2f mi", (merchant.distance_from_current_location * 0.000621371))
                } else {
                    // The text is filled later, when the last known location arrives. The computed
                    // distance is stored on the merchant, so a later bind takes the first branch
                    // and skips this lookup.
                    CaldeFen.mCaldeFen.location_manager.fusedLocationClient.lastLocation.addOnSuccessListener({ location : Location? ->
                        if (location != null) {
                            merchant.distance_from_current_location = Location_Helpers.getDistanceBetweenCoordinates(merchant.latitude, merchant.longitude, location.latitude, location.longitude)
                            view.findViewById<TextView>(R.id.location_textView).text =
                                merchant.store_location.capitalize() + "  " + String.format("%.2f mi", (merchant.distance_from_current_location * 0.000621371))
                        } else {
                            // With no known location the location line is left blank rather than
                            // showing the store location alone.
                            view.findViewById<TextView>(R.id.location_textView).text = ""
                        }
                    })
                }
            } else {
                view.findViewById<TextView>(R.id.location_textView).text = merchant.store_location.capitalize()
            }
            // A latitude of exactly 0.0 marks a merchant with no map position; the click handler
            // below branches on the same test, so the label and action stay in step.
            if (merchant.latitude == 0.0) {
                view.findViewById<TextView>(R.id.info_link_textView).text = "Visit Website"
            } else {
                view.findViewById<TextView>(R.id.info_link_textView).text = "Get Directions"
            }

            view.findViewById<TextView>(R.id.info_link_textView).setOnClickListener {
                if (merchant.latitude == 0.0) {
                    val builder = CustomTabsIntent.Builder()
                    val customTabsIntent = builder.build()
                    // Opens the merchant's website in a Custom Tab.
                    customTabsIntent.launchUrl(view.context, Uri.parse(merchant.website_url))
                } else {
                    // ACTION_VIEW on a maps URL whose query is the URL-encoded street address, so
                    // spaces and commas survive.
                    val intent = Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("https://maps.google.com/maps?q=${Uri.encode(merchant.address)}"))
                    view.context.startActivity(intent)
                }
            }

            // The logo is cut into a circle. A failed load is only logged, with the merchant name,
            // and leaves the image view as it was.
            Picasso
                .get()
                .load("https://cdn.rewards-assets.example/advertiser-logos/${merchant.sponsor_image_key}")
                .transform(CircleTransform())
                .into(view.findViewById<ImageView>(R.id.sponsor_imageView), object : Callback {
                    override fun onSuccess() {
                    }

                    override fun onError(ex: Exception) {
                        Log.i("Picasso Error", ex.toString())
                        Log.i("Picasso Error", merchant.name)
                    }
                })
        }
    }


    @SuppressLint("SetTextI18n")
    open class RewardViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        /**
         * Both fields are set by bindReward and used by onClick and the setUp helpers; onClick
         * before the first bind would throw on the forced unwrap.
         */
        private var reward: Reward? = null
        private var adapter: MerchantProfileRewardsRecyclerAdapter? = null
        var view = v


        init {
            v.setOnClickListener(this)
        }

        /**
         * These accessors let subclasses such as RewardImageViewHolder reach the private reward
         * and adapter.
         */
        protected fun getReward(): Reward? {
            return reward
        }

        protected fun setReward(reward: Reward?) {
            this.reward = reward
        }

        protected fun getAdapter(): MerchantProfileRewardsRecyclerAdapter? {
            return adapter
        }

        protected fun setAdapter(adapter: MerchantProfileRewardsRecyclerAdapter?) {
            this.adapter = adapter
        }

        /**
         * Sets the text, shrinks it on short screens and dims cards that can't be redeemed. It
         * then runs the two overridable hooks, which subclasses may delay or skip.
         */
        open fun bindReward(reward: Reward, adapter: MerchantProfileRewardsRecyclerAdapter) {
            this.reward = reward
            this.adapter = adapter
            view.findViewById<TextView>(R.id.reward_item_point_value_textview).text = reward.point_cost.toString()
            view.findViewById<TextView>(R.id.reward_item_title_textview).text = reward.title

            // smaller text and icon on short screens
            if (view.context.resources.displayMetrics.heightPixels < 1000) {
                val scale = view.context.resources.displayMetrics.density
                view.findViewById<TextView>(R.id.reward_item_point_value_textview).textSize = 15f
                view.findViewById<TextView>(R.id.reward_item_title_textview).textSize = 14f
                val planetImage = view.findViewById(R.id.points_icon_imageview) as ImageView
                val params = planetImage.layoutParams
                // dp to px, rounded to nearest: at density 1.5, 17 dp gives 26 px and 23 dp gives
                // 35 px.
                params.height = (17 * scale + 0.5f).toInt()
                params.width = (23 * scale + 0.5f).toInt()
                planetImage.layoutParams = params
            }

            val layout = view.findViewById<ConstraintLayout>(R.id.reward_item_constraintLayout)
            // A reward with a promo code stays fully opaque whatever the points or limits.
            // Otherwise any failed condition dims it to half opacity. With no student in Realm the
            // point total counts as 0, so any reward costing more than 0 is dimmed.
            if (PromoCode.checkForPromoCode(reward.id)) {
                layout.alpha = 1.0f
            } else if ((reward.point_cost > Student.getStudentFromRealm()?.totalPoints ?: 0) ||
                (reward.redemptions_this_week >= reward.maximum_redemptions_per_week) ||
                (reward.redemptions_today >= reward.maximum_redemptions_per_day) ||
                (reward.user_redemptions_this_week >= reward.per_user_weekly_limit)) {
                layout.alpha = 0.5f
            } else {
                layout.alpha = 1.0f
            }

            setUpNewRewardInBind()
            setUpRaffleEntriesInBind()
        }

        /**
         * Checks the same conditions as the dimming in bindReward, in the same order, and shows
         * the message for the first one that fails. Unlike bindReward, it forces the student to
         * exist.
         */
        override fun onClick(v: View) {
            val reward = reward!!
            if (PromoCode.checkForPromoCode(reward.id)) {
                val alertDialogHelper = RedeemRewardDialogHelper(view.context)
                alertDialogHelper.setUpReward(reward)
                alertDialogHelper.create().show()
            } else if (reward.point_cost > Student.getStudentFromRealm()!!.totalPoints) {
                showAlertDialog(reward.title,
                    "Not enough points!")
            } else if (reward.redemptions_this_week >= reward.maximum_redemptions_per_week) {
                showAlertDialog(reward.title,
                    "This reward has reached its limit for the week. Please check back soon!")
            } else if (reward.redemptions_today >= reward.maximum_redemptions_per_day) {
                showAlertDialog(reward.title,
                    "This reward has reached its limit for the day. Please check back tomorrow!")
            } else if (reward.user_redemptions_this_week >= reward.per_user_weekly_limit) {
                showAlertDialog(reward.title,
                    "You've reached your limit on this reward for the week. Please check back soon!")
            } else {
                // Affordability above was judged on totalPoints; if the cost still exceeds points
                // during an active session, the session is ended and restarted before the redeem
                // dialog opens.
                if (reward.point_cost > Student.getStudentFromRealm()!!.points &&
                    Session.inSession()) {
                    Session.endAndRestartSession()
                }
                val alertDialogHelper = RedeemRewardDialogHelper(view.context)
                alertDialogHelper.setUpReward(reward)
                alertDialogHelper.create().show()
            }
        }

        /**
         * Dialog with a single "Okay" button that only dismisses it.
         */
        fun showAlertDialog(title: String,
                            message: String) {
            val builder = AlertDialog.Builder(view.context, R.style.PlyoAlertDialogTheme)
            val alertDialog = builder.setTitle(title).setMessage(message)
                .setPositiveButton("Okay") { dialog, _ ->
                    dialog?.dismiss()
                }.create()
            alertDialog.show()
        }

        /**
         * Margins arrive in dp and are converted by truncation: at density 2.625, 4 dp becomes 10
         * px. The card's top and bottom are reattached to its parent layout through a cloned
         * ConstraintSet.
         */
        fun setUpConstraints(margin_top: Int, margin_bottom: Int) {
            val margin_top_px = (margin_top * view.context.resources.displayMetrics.density).toInt()
            val margin_bottom_px = (margin_bottom * view.context.resources.displayMetrics.density).toInt()
            val set = ConstraintSet()
            val layout = view.findViewById<ConstraintLayout>(R.id.reward_constraintLayout)
            val cardview = view.findViewById<ConstraintLayout>(R.id.reward_item_constraintLayout)
            set.clone(layout)
            set.connect(cardview.id, ConstraintSet.TOP, layout.id, ConstraintSet.TOP, margin_top_px)
            set.connect(cardview.id, ConstraintSet.BOTTOM, layout.id, ConstraintSet.BOTTOM, margin_bottom_px)
            set.applyTo(layout)
        }

        /**
         * Hook for bindReward; the image holder overrides it to do nothing, so that work waits for
         * its image to load.
         */
        protected open fun setUpNewRewardInBind() {
            setUpNewReward()
        }

        protected open fun setUpRaffleEntriesInBind() {
            // Same short-screen threshold as bindReward; the raffle badge text and background
            // shrink before being filled.
            if (view.context.resources.displayMetrics.heightPixels < 1000) {
                view.findViewById<TextView>(R.id.raffle_entries_textview).textSize = 8f
                var params = view.findViewById<View>(R.id.raffle_entries_background_view).layoutParams
                params.width = view.context.dip(68)
                view.findViewById<View>(R.id.raffle_entries_background_view).layoutParams = params
            }

            setUpRaffleEntries()
        }

        /**
         * Shows or hides the new tag and then reports the reward as seen to the adapter. This is
         * the only caller of handleHasSeenReward, so rows that never get here never count as seen.
         */
        protected fun setUpNewReward() {
            if (reward!!.isNewReward) {
                view.findViewById<ImageView>(R.id.new_tag_profile_imageview).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.new_tag_profile_textview).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.new_tag_profile_imageview).visibility = View.INVISIBLE
                view.findViewById<TextView>(R.id.new_tag_profile_textview).visibility = View.INVISIBLE
            }
            adapter?.handleHasSeenReward(reward!!)
        }

        /**
         * The badge is INVISIBLE rather than GONE for non-raffle rewards, so the layout keeps its
         * space.
         */
        protected fun setUpRaffleEntries() {
            if (reward!!.is_raffle) {
                view.findViewById<TextView>(R.id.raffle_entries_textview).text = reward!!.getRaffleEntriesText()
                view.findViewById<View>(R.id.raffle_entries_background_view).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.raffle_entries_textview).visibility = View.VISIBLE
            } else {
                view.findViewById<View>(R.id.raffle_entries_background_view).visibility = View.INVISIBLE
                view.findViewById<TextView>(R.id.raffle_entries_textview).visibility = View.INVISIBLE
            }
        }

    }

    /**
     * Reward card with a downloaded image. Its text, icon, new tag and raffle badge stay hidden
     * until the image loads.
     */
    class RewardImageViewHolder(v: View): RewardViewHolder(v) {

        init {
            v.setOnClickListener(this)
            // Tints the loading spinner with the placeholder grey.
            v.findViewById<ProgressBar>(R.id.reward_item_progressBar).indeterminateDrawable.setColorFilter(ContextCompat.getColor(v.context, R.color.colorPlyoPlaceholderGrey), android.graphics.PorterDuff.Mode.SRC_IN)
        }

        @SuppressLint("SetTextI18n")
        open override fun bindReward(reward: Reward, adapter: MerchantProfileRewardsRecyclerAdapter) {
            // The base bind sets text and alpha; the empty hook overrides below stop it from
            // handling the new tag and raffle badge here.
            super.bindReward(reward, adapter)
            view.findViewById<ConstraintLayout>(R.id.card_inner_constraintLayout).clipToOutline = true
            view.findViewById<View>(R.id.raffle_entries_background_view).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.raffle_entries_textview).visibility = View.INVISIBLE
            loadImage()
        }

        /**
         * Hides every overlay before the request starts, so nothing shows over an empty image.
         */
        private fun loadImage() {
            view.findViewById<TextView>(R.id.reward_item_title_textview).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.reward_item_point_value_textview).visibility = View.INVISIBLE
            view.findViewById<ImageView>(R.id.points_icon_imageview).visibility = View.INVISIBLE
            view.findViewById<ImageView>(R.id.new_tag_profile_imageview).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.new_tag_profile_textview).visibility = View.INVISIBLE

            // On error only the reward title is logged. The overlays stay hidden and
            // setUpNewReward is never reached, so the reward is not marked seen.
            Picasso
                .get()
                .load("https://cdn.rewards-assets.example/reward-images/${getReward()!!.image_key}")
                .into(view.findViewById<ImageView>(R.id.reward_imageview), object : Callback {
                    override fun onSuccess() {
                        endLoadingImage()
                    }

                    override fun onError(ex: Exception) {
                        Log.i("Picasso Error", ex.toString())
                        Log.i("Picasso Error", getReward()!!.title)
                    }
                })
        }

        /**
         * Runs only on a successful load: hides the spinner, reveals the text and icon, then does
         * the new-tag and raffle work that the hooks skipped.
         */
        private fun endLoadingImage() {
            view.findViewById<ProgressBar>(R.id.reward_item_progressBar).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.reward_item_title_textview).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.reward_item_point_value_textview).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.points_icon_imageview).visibility = View.VISIBLE

            setUpNewReward()
            setUpRaffleEntries()
        }

        override fun setUpNewRewardInBind() {}

        override fun setUpRaffleEntriesInBind() {}
    }


}
