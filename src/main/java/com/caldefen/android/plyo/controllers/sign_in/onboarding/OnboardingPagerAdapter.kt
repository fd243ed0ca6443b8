/*
 * Pager adapter that inflates one layout per position and fills the shared explainer views with
 * fixed content for page 0 (location) or page 1 (notifications). The hosting activity sets
 * presented before attaching the adapter. That flag decides whether page 0 shows a back arrow,
 * whose clicks go to this adapter's onClick, which finishes the host activity.
 */
package com.caldefen.android.plyo.controllers.sign_in.onboarding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.R

class OnboardingPagerAdapter(val layouts: Array<Int>, val context: Context) : PagerAdapter(), View.OnClickListener {

    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Read only when a page is instantiated, so changing it later affects only pages created
     * afterwards.
     */
    var presented: Boolean = false

    override fun getCount(): Int {
        return layouts.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflating with attachToRoot false and then adding the view by hand lets the adapter
        // return the page view itself as the key object.
        val current_view = layoutInflater.inflate(layouts[position], container, false)
        container.addView(current_view)

        // Every layout passed in must contain all of these ids. A missing view comes back null,
        // and the property access below then throws.
        val backPageImageView = current_view.findViewById<ImageView>(R.id.back_page_imageview)
        val explainerImageView = current_view.findViewById<ImageView>(R.id.explainer_imageview)
        val titleExplainerTextView = current_view.findViewById<TextView>(R.id.title_explainer_textview)
        val descriptionExplainerTextView = current_view.findViewById<TextView>(R.id.description_explainer_textview)
        val noteExplainerTextView = current_view.findViewById<TextView>(R.id.note_explainer_textview)

        val privacyPolicyButton = current_view.findViewById<Button>(R.id.privacy_policy_button)
        val progressButton = current_view.findViewById<Button>(R.id.progress_button)

        // Positions other than 0 and 1 keep whatever the layout itself defines.
        when (position){
            0 -> {
                if (presented){
                    backPageImageView.visibility = View.VISIBLE
                    backPageImageView.setOnClickListener(this)
                } else {
                    backPageImageView.visibility = View.GONE
                }
                explainerImageView.setImageResource(R.drawable.explainer_gym)
                titleExplainerTextView.text = "Earn at the Gym"
                descriptionExplainerTextView.text = "Visit the gym and you’re automatically checked into Plyo based on your location."
                noteExplainerTextView.visibility = View.GONE
                privacyPolicyButton.visibility = View.VISIBLE
                progressButton.text = "Allow Location"
            }
            1 -> {
                backPageImageView.visibility = View.GONE
                explainerImageView.setImageResource(R.drawable.explainer_notifications)
                titleExplainerTextView.text = "Focus on Being Active"
                descriptionExplainerTextView.text = "Leave your phone in your pocket; Plyo will notify you about sessions and new rewards."
                noteExplainerTextView.visibility = View.GONE
                privacyPolicyButton.visibility = View.GONE
                progressButton.text = "Allow Notifications"
            }
        }
        return current_view
    }

    /**
     * The key object is the page view returned by instantiateItem, so it can be removed directly.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getItemPosition(`object`: Any): Int {
        // Reporting every page as gone makes the pager rebuild all pages whenever the data set is
        // reported as changed.
        return PagerAdapter.POSITION_NONE
    }

    /**
     * Acts only when the clicked view's context is a PlyoActivity; otherwise both calls are
     * skipped. The reverse slide animation plays as the host closes.
     */
    override fun onClick(v: View?) {
        (v?.context as? PlyoActivity)?.finish()
        (v?.context as? PlyoActivity)?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

}
