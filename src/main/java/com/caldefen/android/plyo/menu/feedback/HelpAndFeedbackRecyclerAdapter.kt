/*
 * Turns a list of label strings into clickable rows. Each view holder keeps the label it was last
 * bound to and handles a click by matching that text. "Give us Feedback" and "Report a Bug" start
 * in-app activities with a right-to-left slide. "FAQ" and "Privacy Policy" open fixed web pages in
 * a Custom Tab. A click turns the row grey, and binding turns it white again.
 */
package com.caldefen.android.plyo.menu.feedback

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.inflate

class HelpAndFeedbackRecyclerAdapter(private val help_and_feedback_item_labels: ArrayList<String>) : RecyclerView.Adapter<HelpAndFeedbackRecyclerAdapter.HelpAndFeedbackViewHolder>() {

    ////////////////////////// VIEWHOLDER METHODS //////////////////////////////
    class HelpAndFeedbackViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        /**
         * Set by bindMenuItemLabel and null before the first bind. A null or unmatched label makes
         * onClick only grey the row.
         */
        private var text: String? = null
        private var view: View = v
        override fun onClick(v: View) {
            val context = v.context
            // The grey stays on the row until it is bound again, for example by the hosting
            // activity's notifyDataSetChanged in onResume.
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPlyoBackgroundGrey))
            when (text) {
                "Give us Feedback" -> {
                    // The slide transition is applied only when the context is a PlyoActivity.
                    // Otherwise the as? cast gives null and the default animation plays.
                    context.startActivity(Intent(context, FeedbackActivity::class.java))
                    (context as? PlyoActivity)?.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
                }
                "Report a Bug" -> {
                    context.startActivity(Intent(context, ReportBugActivity::class.java))
                    (context as? PlyoActivity)?.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
                }
                "FAQ" -> {
                    val faqUrl = "https://app.example/faq/"
                    // The builder is not customised, so the tab opens with default styling.
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    customTabsIntent.launchUrl(view.context, Uri.parse(faqUrl))
                }
                "Privacy Policy" -> {
                    val privacyPolicyUrl = "https://app.example/privacy-policy/"
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    customTabsIntent.launchUrl(view.context, Uri.parse(privacyPolicyUrl))
                }
            }
        }

        fun bindMenuItemLabel(help_and_feedback_label: String) {
            // Saved so that a later click on this row, even after it is recycled, acts on the
            // label it currently shows.
            this.text = help_and_feedback_label
            val textview : TextView = view.findViewById(R.id.help_and_feedback_item_title_textview)
            textview.text = this.text
            // Clears any grey left by an earlier click when the holder is reused.
            view.setBackgroundColor(Color.WHITE)
        }

        init {
            // The holder registers itself as the listener once, when it is created. Rebinding only
            // swaps the label.
            v.setOnClickListener(this)
        }
    }

    ////////////////////////// RECYCLER ADAPTER //////////////////////////////

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpAndFeedbackViewHolder {
        val v = parent.inflate(R.layout.help_and_feedback_recyclerview_item_row, false)
        return HelpAndFeedbackViewHolder(v)
    }

    override fun getItemCount(): Int {
        // One row per label, so an empty list shows no rows.
        return help_and_feedback_item_labels.size
    }

    override fun onBindViewHolder(holder: HelpAndFeedbackViewHolder, position: Int) {
        // The position indexes the label list directly, so rows appear in list order.
        holder.bindMenuItemLabel(help_and_feedback_item_labels[position])
    }


}
