/*
 * Shows a scrolling list of redemption cards, choosing one of two row layouts per item: a plain
 * card, or a tappable card when the redemption carries a promo code or reward link.
 * onCreateViewHolder picks the holder class from getItemViewType, and onBindViewHolder fills the
 * card text and then sets its top and bottom spacing from the row's position. The tappable holder
 * colours its footer by expiry and, on tap, copies any promo code to the clipboard and offers a
 * dialog that opens the reward link or the advertiser's website.
 */
package com.caldefen.android.plyo.menu

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.inflate
import com.caldefen.android.plyo.models.in_memory.Redemption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The list is read by position on every call and is not copied, so any change to its contents must
 * be followed by the matching RecyclerView notify call.
 */
class RedemptionsRecyclerAdapter(private val redemptions: ArrayList<Redemption>) : RecyclerView.Adapter<RedemptionsRecyclerAdapter.RedemptionViewHolder>() {

    var NORMAL = 0 // card does not show any more information
        private set
    val USABLE = 1 // card reveals a usable promo code or reward link

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RedemptionViewHolder {

        // Any view type other than USABLE falls through to the plain layout. The usable holder's
        // bind and click code look up promo-code views, so they need the usable layout.
        if (viewType == USABLE) {
            val inflatedView = parent.inflate(R.layout.redemption_usable_recyclerview_item_row, false)
            return RedemptionUsableViewHolder(inflatedView)
        } else {
            val inflatedView = parent.inflate(R.layout.redemption_recyclerview_item_row, false)
            return RedemptionViewHolder(inflatedView)
        }


    }

    override fun getItemCount(): Int {
        return redemptions.size
    }

    override fun getItemViewType(position: Int): Int {

        // A redemption counts as usable if it has either a promo code or a reward link. One with
        // only a link still gets the tappable card.
        if (redemptions[position].hasPromoCode() || redemptions[position].hasRewardLink()) return USABLE
        else return NORMAL

    }

    override fun onBindViewHolder(holder: RedemptionViewHolder, position: Int) {
        val redemption = redemptions[position]
        holder.bindRedemption(redemption, position)

        // This runs on every bind because a recycled holder keeps whatever margins it had at its
        // old position.
        setImageConstraints(holder, position)

    }

    private fun setImageConstraints(holder: RedemptionViewHolder, positionIndex: Int) {

        // The first row gets 8 dp above and the last row 8 dp below, while inner edges get 4 dp. A
        // list of one item gets 8 dp on both sides, and two neighbouring 4 dp margins make an 8 dp
        // gap between cards.
        val topInt = if (positionIndex == 0) 8 else 4
        val bottomInt = if (positionIndex == redemptions.size - 1) 8 else 4

        holder.setImageMargins(topInt, bottomInt)
    }


    open class RedemptionViewHolder(v: View): RecyclerView.ViewHolder(v) {

        var view: View = v
        protected var redemption: Redemption? = null

        init {
            // This runs once per holder at creation time, not per bind, so the text sizes stay
            // fixed for the holder's lifetime.
            setUpForSmallScreens()
        }

        protected fun setUpForSmallScreens() {
            // change text to smaller size if phone screen size calls for it

            val res = view.resources
            val height = res.displayMetrics.heightPixels

            // The test uses raw pixel height, not dp. For example, a 960-pixel-tall display takes
            // the smaller text sizes whatever its density.
            if (height < 1000) {
                view.findViewById<TextView>(R.id.advertiser_name_textview).setTextSize(12f)
                view.findViewById<TextView>(R.id.reward_title_textview).setTextSize(15f)
                view.findViewById<TextView>(R.id.date_created_textview).setTextSize(12f)
                view.findViewById<TextView>(R.id.points_textview).setTextSize(17f)
            }
        }

        open fun bindRedemption(redemption: Redemption, position: Int) {
            this.redemption = redemption

            // ADVERTISER NAME
            view.findViewById<TextView>(R.id.advertiser_name_textview).setText("${redemption.advertiser_name} ${redemption.advertiser_location}")

            // REWARD TITLE
            view.findViewById<TextView>(R.id.reward_title_textview).setText(redemption.reward_title)

            // DATE CREATED
            view.findViewById<TextView>(R.id.date_created_textview).setText(convertDateToRedemptionTimestamp(redemption.date_created))

            // REWARD_POINT_COST
            view.findViewById<TextView>(R.id.points_textview).setText(redemption.reward_point_cost.toString())

            // need to implement rounded corners programmatically
            val constraint = view.findViewById<ConstraintLayout>(R.id.card_constraintLayout)
            // This lets the card's rounded background outline clip its child views, so their
            // corners do not poke past the curve.
            constraint.setClipToOutline(true)



        }

        fun setImageMargins(margin_top: Int, margin_bottom: Int) {
            // set constraints for layout and image in layout, based on which index
            val scale = view.context.resources.displayMetrics.density

            // The current constraints are cloned first so that every other constraint in the row
            // survives, and only the card's top and bottom connections are replaced.
            val updatedConstraintSet = ConstraintSet()
            val redemptionConstraintLayout = view.findViewById<ConstraintLayout>(R.id.redemption_constraintLayout)
            val cardConstraintLayout = view.findViewById<ConstraintLayout>(R.id.card_constraintLayout)

            updatedConstraintSet.clone(redemptionConstraintLayout)
            // The dp value is converted to pixels and rounded to nearest. For example, 8 dp at
            // density 2.0 gives 8 × 2 + 0.5 = 16.5, which truncates to 16 px.
            updatedConstraintSet.connect(
                    cardConstraintLayout.id,
                    ConstraintSet.TOP,
                    redemptionConstraintLayout.id,
                    ConstraintSet.TOP,
                    (margin_top * scale + 0.5f).toInt() // top margin
            )
            updatedConstraintSet.connect(
                    cardConstraintLayout.id,
                    ConstraintSet.BOTTOM,
                    redemptionConstraintLayout.id,
                    ConstraintSet.BOTTOM,
                    (margin_bottom * scale + 0.5f).toInt()
            ) // bottom margin
            updatedConstraintSet.applyTo(redemptionConstraintLayout)
        }

        private fun convertDateToRedemptionTimestamp(date: Date): String {

            val dateFormatter = SimpleDateFormat("M/d/yyyy", Locale.ENGLISH)
            // Both formatters use the device's current time zone, so the same stored instant can
            // show a different day or hour on another device.
            dateFormatter.timeZone = TimeZone.getDefault()

            val timeFormatter = SimpleDateFormat("h:mma", Locale.ENGLISH)
            timeFormatter.timeZone = TimeZone.getDefault()

            // The "h:mma" pattern yields a time like "2:05PM", which is lowercased to "2:05pm"
            // after the "at".
            return "Redeemed: ${dateFormatter.format(date)} at ${timeFormatter.format(date).lowercase()}"



        }



    }

    class RedemptionUsableViewHolder(v: View): RedemptionViewHolder(v), View.OnClickListener {

        init {
            setUpForSmallScreens()
            // The whole row is the click target, so a tap anywhere on the card calls onClick.
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {

            // This relies on bindRedemption having set the redemption before any tap. Tapping an
            // expired card does nothing, with no dialog and no clipboard change.
            if (!redemption!!.promoCodeHasExpired()) {

                val fragmentTitle: String // text on Dialog title, alerts success
                val fragmentMessage: String // text on Dialog body, instructs on how to use
                val positiveText: String

                if (redemption!!.hasPromoCode()) {
                    // copy code to clipboard
                    var clipboard = CaldeFen.mCaldeFen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The code is copied as soon as the card is tapped, before the dialog appears,
                    // so pressing "Later" still leaves it on the clipboard.
                    clipboard.setPrimaryClip(ClipData.newPlainText("promocode", redemption!!.reward_promocode))

                    fragmentTitle = "Code Copied to Clipboard!"
                    fragmentMessage = "To browse the website and use your code, tap “USE CODE.”"
                    positiveText = "Use code"

                } else {
                    fragmentTitle = "Your Link is Ready!"
                    fragmentMessage = "To be redirected to your exclusive discount link, tap “Use Now.”"
                    positiveText = "Use now"
                }
                
                val builder = AlertDialog.Builder(view.context, R.style.PlyoAlertDialogTheme)
                // set Title, Message
                val dialog = builder
                        .setTitle(fragmentTitle)
                        .setMessage(fragmentMessage)
                        .setNeutralButton("Later") { dialog, which -> dialog?.dismiss() }
                        .setPositiveButton(positiveText) { dialog, which ->
                            val redemptionUsedIntent = Intent(Intent.ACTION_VIEW)


                            // The redemption is read again when the button is pressed, and a
                            // reward link takes priority over the website fallback.
                            if (redemption!!.hasRewardLink()) {
                                redemptionUsedIntent.data = Uri.parse(redemption!!.reward_link_url)
                            } else {
                                // fall back to the advertiser's generic website
                                redemptionUsedIntent.data = Uri.parse(redemption!!.advertiser_website_url)
                            }

                            // The ACTION_VIEW intent is started without checking whether any app
                            // can handle the parsed URI.
                            view.context.startActivity(redemptionUsedIntent)

                        }
                        .create()

                dialog.show()




            }
        }

        override fun bindRedemption(redemption: Redemption, position: Int) {
            // The parent's bind must run first because it assigns the redemption that
            // setPromoCodeUsable and setPromoCodeExpired read.
            super.bindRedemption(redemption, position)

            if (redemption.promoCodeHasExpired()) {
                setPromoCodeExpired()
            } else {
                setPromoCodeUsable()
            }

        }



        private fun setPromoCodeUsable() {
            view.findViewById<ConstraintLayout>(R.id.promocode_constraintlayout).setBackgroundResource(R.color.colorPlyoBlue)

            // Only the footer label differs between a promo code and a link-only reward, while the
            // blue background is the same for both.
            if (redemption!!.hasPromoCode()) {
                view.findViewById<TextView>(R.id.promocode_info_textview).setText("Tap to Use Code")
            } else {
                view.findViewById<TextView>(R.id.promocode_info_textview).setText("Tap to Use")
            }

        }

        private fun setPromoCodeExpired() {
            // change background color to grey
            view.findViewById<ConstraintLayout>(R.id.promocode_constraintlayout).setBackgroundResource(R.color.colorPlyoPlaceholderGrey)

            // An expired card keeps its layout and goes grey, and its label still tells a promo
            // code apart from a link-only reward.
            if (redemption!!.hasPromoCode()) {
                view.findViewById<TextView>(R.id.promocode_info_textview).setText("Code Expired")
            } else {
                view.findViewById<TextView>(R.id.promocode_info_textview).setText("Expired")
            }
        }



    }
}
