/*
 * Binds each menu label to an inflated row and routes taps by that same label text. The holder
 * keeps the label it was last bound to, and its click handler matches it against fixed strings to
 * pick a destination activity. The Rewards row also shows a badge with the count of merchants that
 * have new rewards. Home, Rewards and Sign Out clear the task so their destination becomes the new
 * root, while the other entries open on top of the menu.
 */
package com.caldefen.android.plyo.menu

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.profile.my_locations.MyLocationsActivity
import com.caldefen.android.plyo.controllers.referral.InviteFriendsActivity
import com.caldefen.android.plyo.controllers.rewards.MerchantsActivity
import com.caldefen.android.plyo.controllers.sign_in.WelcomeActivity
import com.caldefen.android.plyo.inflate
import com.caldefen.android.plyo.menu.feedback.HelpAndFeedbackActivity
import com.caldefen.android.plyo.models.in_memory.Merchant

class MenuRecyclerAdapter(private val menu_item_labels: ArrayList<String>) : RecyclerView.Adapter<MenuRecyclerAdapter.MenuViewHolder>() {
    /**
     * One holder serves many labels as rows are recycled, so both the label and the badge state
     * are rewritten on every bind.
     */
    class MenuViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        /**
         * This stays null until the first bind, and a tap on an unbound row matches no case.
         */
        private var text: String? = null
        private var view: View = v

        init{
            v.setOnClickListener(this)
        }

        fun bindMenuItemLabel(menu_label: String) {
            text = menu_label
            val textview = view.findViewById<TextView>(R.id.menu_item_title_textview)
            textview.text = this@MenuViewHolder.text

            if(menu_label == "Rewards") {
                val new_rewards_count = Merchant.getMerchantsWithNewRewardsCount()
                // The badge appears only for a count above zero, so a count of 0 hides both the
                // circle and the number.
                if(new_rewards_count > 0) {
                    view.findViewById<TextView>(R.id.new_rewards_textview).text = new_rewards_count.toString()
                    view.findViewById<View>(R.id.new_rewards_black_circle_view).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.new_rewards_textview).visibility = View.VISIBLE
                }else{
                    view.findViewById<View>(R.id.new_rewards_black_circle_view).visibility = View.INVISIBLE
                    view.findViewById<TextView>(R.id.new_rewards_textview).visibility = View.INVISIBLE
                }
            }else {
                // Rows other than Rewards hide the badge explicitly. Otherwise a recycled Rewards
                // row would carry its badge over to another label.
                view.findViewById<View>(R.id.new_rewards_black_circle_view).visibility = View.INVISIBLE
                view.findViewById<TextView>(R.id.new_rewards_textview).visibility = View.INVISIBLE
            }
        }

        override fun onClick(v: View) {
            val context = v.context

            when(text) {
                "Home" -> {
                    val intent = Intent(context, HomeActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK removes every activity already in the
                    // task, so Home becomes the root and Back does not return to the menu.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    context.startActivity(intent)
                    // Only an activity context can override the transition, so a context of
                    // another type opens the screen with the default animation.
                    if(context is PlyoActivity) {
                        context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
                "Locations" -> {
                    val intent = Intent(context, MyLocationsActivity::class.java)
                    context.startActivity(intent)
                    if(context is PlyoActivity) {
                        context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
                "Rewards" -> {
                    val intent = Intent(context, MerchantsActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    context.startActivity(intent)
                    if(context is PlyoActivity) {
                        context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
                "Help and Feedback" -> {
                    val intent = Intent(context, HelpAndFeedbackActivity::class.java)
                    context.startActivity(intent)
                    if(context is PlyoActivity) {
                        context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
                "Sign Out" -> {
                    // The session is logged out before WelcomeActivity starts, and the cleared
                    // task leaves no signed-in screen for Back to return to.
                    CaldeFen.logOut()
                    val intent = Intent(context, WelcomeActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    context.startActivity(intent)
                }
                "Free Points" -> {
                    val intent = Intent(context, InviteFriendsActivity::class.java)
                    context.startActivity(intent)
                    if(context is PlyoActivity) {
                        context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
                "Reward History" -> {
                    // This screen opens on top of the menu without clearing the task, so Back
                    // returns here.
                    val intent = Intent(context, RedemptionHistoryActivity::class.java)
                    context.startActivity(intent)
                    if(context is PlyoActivity) {
                        context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
            }
        }
    }

    //Return a new holder instance
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): MenuViewHolder {
        // Inflate the custom layout
        val row_view = parent.inflate(R.layout.menu_recyclerview_item_row, false)
        // Return a new holder instance
        return MenuViewHolder(row_view)
    }

    override fun getItemCount(): Int {
        return menu_item_labels.count()
    }

    // Involves populating data into the item through holder
    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        // The position indexes the label list directly, and getItemCount keeps it within range.
        val menu_label = menu_item_labels[position]
        holder.bindMenuItemLabel(menu_label)
    }
}
