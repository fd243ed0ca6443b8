/*
 * Shows the rewards merchant list as cards and adds one "request a merchant" card after the last
 * merchant. The adapter picks a sponsor, plain merchant or request layout for each row by position
 * and by the merchant's sponsor flag. Listed holders load a banner with Picasso and keep a spinner
 * up until the load succeeds; sponsor rows also wait for a logo. A listed card's click and its
 * attach to the window each save a comma-separated event through kinesisRecorder, and a click then
 * opens a profile screen. Top and bottom card margins are set again on every bind from the row's
 * position.
 */
package com.caldefen.android.plyo.controllers.rewards

import android.content.Intent
import android.graphics.PorterDuff
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.inflate
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.CircleTransform
import com.caldefen.android.plyo.networking.MerchantRefreshRewards_Networking
import com.caldefen.android.plyo.toStringUTC
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.util.Date

class MerchantsRecyclerAdapter(private val merchants: List<Merchant>) : RecyclerView.Adapter<MerchantsRecyclerAdapter.CompanyViewHolder>() {
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder treats any code other than
     * SPONSOR or MERCHANT_REQUEST as a plain merchant row.
     */
    val NORMAL = 0
    val SPONSOR = 1
    val MERCHANT_REQUEST = 2

    /**
     * Each view type gets its own layout and holder class, so a holder is only reused for rows
     * with the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompanyViewHolder {
        val viewHolder: CompanyViewHolder
        if (viewType == MERCHANT_REQUEST) {
            val inflatedView = parent.inflate(R.layout.merchant_request_recyclerview_item_row, false)
            viewHolder = MerchantRequestViewHolder(inflatedView)
        }
        else if (viewType == SPONSOR) {
            val inflatedView = parent.inflate(R.layout.sponsor_recyclerview_item_row, false)
            viewHolder = SponsorViewHolder(inflatedView)
        }
        else {
            val inflatedView = parent.inflate(R.layout.merchant_recyclerview_item_row, false)
            viewHolder = MerchantViewHolder(inflatedView)
        }

        return viewHolder
    }

    /**
     * Adds one row for the request card after the merchants, so 3 merchants give 4 rows (0 to 2
     * merchants, 3 the request card). An empty list gives 0 rows, so the request card never
     * appears alone.
     */
    override fun getItemCount(): Int {
        if (merchants.size > 0) {
            return merchants.size + 1
        }
        else {
            return 0
        }
    }


    /**
     * Any position at or past merchants.size is the request card; only positions inside the list
     * read the sponsor flag.
     */
    override fun getItemViewType(position: Int): Int {

        if (position >= merchants.size) {
            return MERCHANT_REQUEST
        }
        else {
            if (merchants[position].sponsor) {
                return SPONSOR
            }
            else {
                return NORMAL
            }
        }

    }

    override fun onBindViewHolder(holder: CompanyViewHolder, position: Int) {
        // The request row has no merchant, so it skips bindMerchant; margins are still applied to
        // every row.
        if (position < merchants.size) {
            holder.bindMerchant(merchants[position], position)
        }

        setImageConstraints(holder, position)

    }


    /**
     * Margins are in dp: the first row gets 8 on top and the request row (index merchants.size)
     * gets 8 at the bottom, others 4. With 3 merchants, position 0 gets 8/4, position 1 gets 4/4
     * and position 3 gets 4/8.
     */
    private fun setImageConstraints(holder: CompanyViewHolder, position_index: Int) {
        val margin_top = if (position_index == 0) 8 else 4
        val margin_bottom = if (position_index == merchants.size) 8 else 4

        holder.setImageMargins(margin_top, margin_bottom)

    }

    /**
     * Base holder that makes the whole row its own click listener; its bind, click and margin
     * methods do nothing, so subclasses override only what their layout needs.
     */
    open class CompanyViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        protected var view: View = v

        init {
            v.setOnClickListener(this)
        }

        open fun bindMerchant(merchant: Merchant, position: Int) {

        }

        override fun onClick(v: View) {

        }

        open fun setImageMargins(margin_top: Int, margin_bottom: Int) {

        }
    }


    open class ListedCompanyViewHolder(v: View) : CompanyViewHolder(v) {
        /**
         * Stays null until the first bindMerchant; onClick uses !! on it, so a click before any
         * bind would throw.
         */
        protected var merchant: Merchant? = null
        private var position_index = -1

        init {
            // Tinting the spinner's drawable in init runs once per holder, not on every bind.
            v.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(ContextCompat.getColor(v.context, R.color.colorPlyoPlaceholderGrey), PorterDuff.Mode.SRC_IN)
        }

        override fun bindMerchant(merchant: Merchant, position: Int) {
            this.merchant = merchant
            this.position_index = position

            this.view.findViewById<TextView>(R.id.merchant_item_name_textview).text = merchant.name

            //fix for small screens
            val height_pixels = this.view.context.resources.displayMetrics.heightPixels
            // On displays under 1000 pixels tall the name is set to 22sp, since the TextView
            // textSize setter takes sp.
            if (height_pixels.toFloat() < 1000) {
                this.view.findViewById<TextView>(R.id.merchant_item_name_textview).textSize = 22.0f
            }

            // Holders are recycled, so the spinner is shown and the new-reward tags are hidden on
            // each bind; setVisible swaps them back after the banner loads.
            view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.new_tag_feed_imageview).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.new_tag_feed_textview).visibility = View.INVISIBLE

            // On success the callback calls setVisible, which dispatches to the subclass override;
            // on error it only logs, so the spinner stays up and the tags stay hidden.
            Picasso.get()
                    .load("https://assets.example/advertiser-banners/" + merchant.banner_image_key)
                    .into(this.view.findViewById<ImageView>(R.id.merchant_imageview),

                            object : Callback {
                                override fun onError(ex: Exception) {
                                    Log.i("Picasso Error", ex.toString())
                                    Log.i("Picasso Error", merchant.name)
                                }

                                override fun onSuccess() {
                                    this@ListedCompanyViewHolder.setVisible()

                                }
                            }

                    )

            // Clips the card's children to the card's outline, so the banner follows the card's
            // shape.
            view.findViewById<ConstraintLayout>(R.id.card_constraintLayout).setClipToOutline(true)

            // A recycled holder would otherwise keep the listener from its previous bind and
            // record impressions for the old merchant as well.
            this.view.removeOnAttachStateChangeListener(mOnAttachStateChangeListener)

            // The new listener captures this bind's merchant. It fires on every attach, so a row
            // that scrolls off and back on records another impression.
            mOnAttachStateChangeListener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Record a brand impression once the card is actually shown
                    if (view.isShown) {
                        // Each event is one string of the event name, "MerchantID-" plus the id
                        // and "DateCreated-" plus the UTC date, saved under "PlyoAnalytics".
                        val kinesisRecorder = (CaldeFen.mCaldeFen).kinesisRecorder

                        //KINESIS
                        val event = "BrandImpression" + ",MerchantID-" + merchant.id + ",DateCreated-" + Date().toStringUTC()
                        kinesisRecorder.saveRecord(event, "PlyoAnalytics")
                    }

                }

                override fun onViewDetachedFromWindow(v: View) {
                }
            }

            this.view.addOnAttachStateChangeListener(mOnAttachStateChangeListener)

        }


        /**
         * Does nothing when no student is stored. Otherwise it starts the merchant request with
         * the student's uid, saves a ProfileClick event, then opens MerchantProfileActivity with
         * the id under "merchant_id". The slide transition is applied only when the context is a
         * PlyoActivity.
         */
        override fun onClick(v: View) {
            val student = Student.studentFromRealm
            if (student != null) {

                val networking = MerchantRefreshRewards_Networking(student.plyo_uid)
                networking.getMerchant(merchant!!.id)

                val kinesisRecorder = (CaldeFen.mCaldeFen).kinesisRecorder
                //KINESIS
                val event = "ProfileClick" + ",MerchantID-" + merchant!!.id + ",DateCreated-" + Date().toStringUTC()
                kinesisRecorder.saveRecord(event, "PlyoAnalytics")

                val intent = Intent(this.view.context, MerchantProfileActivity::class.java)
                intent.putExtra("merchant_id", merchant!!.id)
                this.view.context.startActivity(intent)

                val activity =  view.context as? PlyoActivity
                activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }

        }

        /**
         * Holds the listener added by the latest bind so the next bind can remove it.
         */
        private var mOnAttachStateChangeListener: View.OnAttachStateChangeListener? = null


        /**
         * Converts dp to pixels with the screen density, adding 0.5 before truncating to round. At
         * density 2.75, 8dp gives 22.5, so 22 px, and 4dp gives 11.5, so 11 px. The current
         * constraints are cloned first so that only the card's top and bottom links change.
         */
        override fun setImageMargins(margin_top: Int, margin_bottom: Int) {
            val scale = this.view.context.resources.displayMetrics.density

            val set = ConstraintSet()
            val layout = this.view.findViewById<ConstraintLayout>(R.id.merchant_constraintlayout)
            set.clone(layout)
            set.connect(
                    this.view.findViewById<ConstraintLayout>(R.id.card_constraintLayout).id, ConstraintSet.TOP,
                    layout.id, ConstraintSet.TOP,
                    (margin_top * scale + 0.5f).toInt()
            )

            set.connect(
                    this.view.findViewById<ConstraintLayout>(R.id.card_constraintLayout).id, ConstraintSet.BOTTOM,
                    layout.id, ConstraintSet.BOTTOM,
                    (margin_bottom * scale + 0.5f).toInt()
            )

            set.applyTo(layout)


        }

        /**
         * A null merchant counts as having no new rewards, so the tags stay hidden.
         */
        fun setUpNewRewardsView() {
            if (merchant?.hasNewRewards() == true) {
                view.findViewById<ImageView>(R.id.new_tag_feed_imageview).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.new_tag_feed_textview).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.new_tag_feed_imageview).visibility = View.INVISIBLE
                view.findViewById<TextView>(R.id.new_tag_feed_textview).visibility = View.INVISIBLE
            }

        }

        /**
         * Runs from the banner load callback: it hides the spinner and shows the new-reward tags
         * only if the merchant has new rewards.
         */
        open fun setVisible() {

                this.view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

                this.setUpNewRewardsView()
        }
    }

    //SPONSORED MERCHANT
    class SponsorViewHolder(v: View) : ListedCompanyViewHolder(v) {

        /**
         * The logo and sponsor overlays are hidden before the logo load starts; super.bindMerchant
         * then sets the name and starts the banner load. Both loads call setVisible on success, in
         * either order.
         */
        override fun bindMerchant(merchant: Merchant, position: Int) {
            this.view.findViewById<ImageView>(R.id.sponsor_imageview).visibility = View.INVISIBLE
            this.view.findViewById<ConstraintLayout>(R.id.sponsor_tag_constraintlayout).visibility = View.INVISIBLE
            this.view.findViewById<ConstraintLayout>(R.id.sponsor_constraintlayout).visibility = View.INVISIBLE

            Picasso.get()
                    .load("https://assets.example/advertiser-logos/" + merchant.sponsor_image_key)
                    .transform(CircleTransform())
                    .into(this.view.findViewById<ImageView>(R.id.sponsor_imageview),

                            object : Callback {
                                override fun onError(ex: Exception) {
                                    Log.i("Picasso Error", ex.toString())
                                    Log.i("Picasso Error", merchant.name)
                                }

                                override fun onSuccess() {
                                    this@SponsorViewHolder.setVisible()

                                }
                            }

                    )

            this.view.findViewById<TextView>(R.id.sponsor_tagline_textview).text = merchant.sponsor_tagline

            super.bindMerchant(merchant, position)
        }

        /**
         * Shows the sponsor parts only when both image views hold a drawable, so only the second
         * of the two successful loads reveals the card; the first returns without changing
         * anything.
         */
        override fun setVisible() {
            if (this.view.findViewById<ImageView>(R.id.sponsor_imageview).drawable != null && this.view.findViewById<ImageView>(R.id.merchant_imageview).drawable != null) {
                super.setVisible()
                this.view.findViewById<ImageView>(R.id.sponsor_imageview).visibility = View.VISIBLE
                this.view.findViewById<ConstraintLayout>(R.id.sponsor_constraintlayout).visibility = View.VISIBLE
                this.view.findViewById<ConstraintLayout>(R.id.sponsor_tag_constraintlayout).visibility = View.VISIBLE
            }
        }
    }

    //MERCHANT WITH LOCATION
    class MerchantViewHolder(v: View) : ListedCompanyViewHolder(v) {


        /**
         * The location row is hidden here and shown by setVisible once the banner loads. Local
         * merchants show a distance, with the location text placed between the icon and the
         * distance; other merchants get centred text and an empty distance.
         */
        override fun bindMerchant(merchant: Merchant, position: Int) {
            this.view.findViewById<LinearLayout>(R.id.store_location_linearlayout).visibility = View.INVISIBLE
            this.view.findViewById<TextView>(R.id.store_location_textview).text = merchant.store_location.capitalize()

            if (merchant.isLocal) {

                var distance_text = "- mi"
                //set distance here
                if (merchant.distance_from_current_location < Double.MAX_VALUE) {
                    val dist = merchant.distance_from_current_location* 0.000621371 // this is actually in meters

                    distance_text = String.format("%.2f mi", dist)

                }
                this.view.findViewById<TextView>(R.id.store_distance_textview).text = distance_text
                this.view.findViewById<TextView>(R.id.store_distance_textview).visibility = View.VISIBLE


                this.view.findViewById<TextView>(R.id.store_location_textview).textAlignment = View.TEXT_ALIGNMENT_INHERIT
                // START and END are cleared before reconnecting because a reused holder may still
                // have the other branch's links. ConstraintSet.connect takes its 2 and 4 margins
                // in pixels, not dp.
                var set = ConstraintSet()
                val layout = this.view.findViewById<ConstraintLayout>(R.id.store_location_constraintlayout)
                set.clone(layout)
                set.clear(this.view.findViewById<TextView>(R.id.store_location_textview).id, ConstraintSet.START)
                set.clear(this.view.findViewById<TextView>(R.id.store_location_textview).id, ConstraintSet.END)
                set.connect(this.view.findViewById<TextView>(R.id.store_location_textview).id, ConstraintSet.START, this.view.findViewById<ImageView>(R.id.location_icon_imageview).id, ConstraintSet.END, 2)
                set.connect(this.view.findViewById<TextView>(R.id.store_location_textview).id, ConstraintSet.END, this.view.findViewById<TextView>(R.id.store_distance_textview).id, ConstraintSet.START, 4)
                set.applyTo(layout)


            } else {
                // Centred text spans the whole container, since the distance view is hidden and
                // blank in this branch.
                this.view.findViewById<TextView>(R.id.store_location_textview).textAlignment = View.TEXT_ALIGNMENT_CENTER
                this.view.findViewById<TextView>(R.id.store_distance_textview).visibility = View.INVISIBLE
                this.view.findViewById<TextView>(R.id.store_distance_textview).text = ""

                var set = ConstraintSet()
                val layout = this.view.findViewById<ConstraintLayout>(R.id.store_location_constraintlayout)
                set.clone(layout)
                set.clear(this.view.findViewById<TextView>(R.id.store_location_textview).id, ConstraintSet.START)
                set.clear(this.view.findViewById<TextView>(R.id.store_location_textview).id, ConstraintSet.END)
                set.connect(this.view.findViewById<TextView>(R.id.store_location_textview).id, ConstraintSet.START, this.view.findViewById<ConstraintLayout>(R.id.store_location_constraintlayout).id, ConstraintSet.START, 0)
                set.connect(this.view.findViewById<TextView>(R.id.store_location_textview).id, ConstraintSet.END, this.view.findViewById<ConstraintLayout>(R.id.store_location_constraintlayout).id, ConstraintSet.END, 0)
                set.applyTo(layout)

            }


            super.bindMerchant(merchant, position)
        }

        /**
         * Calls super first so the spinner and tags are updated before the location row is shown.
         */
        override fun setVisible() {
            super.setVisible()
            this.view.findViewById<LinearLayout>(R.id.store_location_linearlayout)?.visibility = View.VISIBLE

        }
    }


    //MERCHANT REQUEST
    class MerchantRequestViewHolder(v: View) : CompanyViewHolder(v) {

        /**
         * Opens RequestMerchantActivity with the same slide transition as listed cards, without
         * the stored-student check or an analytics event.
         */
        override fun onClick(v: View) {

            val intent = Intent(this.view.context, RequestMerchantActivity::class.java)
            this.view.context.startActivity(intent)

            val activity =  view.context as? PlyoActivity
            activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

        }

        /**
         * Same dp-to-pixel margin steps as the listed holder, applied to the request layout's own
         * container, since that layout has different view ids.
         */
        override fun setImageMargins(margin_top: Int, margin_bottom: Int) {
            val scale = this.view.context.resources.displayMetrics.density

            val set = ConstraintSet()
            val layout = this.view.findViewById<ConstraintLayout>(R.id.merchant_request_constraintlayout)
            set.clone(layout)
            set.connect(this.view.findViewById<ConstraintLayout>(R.id.card_constraintLayout).id, ConstraintSet.TOP,
                    layout.id, ConstraintSet.TOP,
                    (margin_top * scale + 0.5f).toInt()
            )

            set.connect(this.view.findViewById<ConstraintLayout>(R.id.card_constraintLayout).id, ConstraintSet.BOTTOM,
                    layout.id, ConstraintSet.BOTTOM,
                    (margin_bottom * scale + 0.5f).toInt()
            )

            set.applyTo(layout)


        }

    }
}
