/*
 * Shows stored friends as rows of name and email for AddFriendActivity, reading each row straight
 * from the list it is given. Each view holder remembers the bound friend's id. A tap reads that
 * friend from Realm again and, if the row's context is an AddFriendActivity, starts an add with
 * the friend's email.
 */
package com.caldefen.android.plyo.controllers.add_friend

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.inflate
import com.caldefen.android.plyo.models.realm.Friend
import io.realm.Realm

class RecentlyAddedRecyclerAdapter(private val friends: ArrayList<Friend>) : RecyclerView.Adapter<RecentlyAddedRecyclerAdapter.RecentlyAddedViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentlyAddedViewHolder {
        return RecentlyAddedViewHolder(parent.inflate(R.layout.recently_added_recyclerview_item_row, false))
    }

    override fun getItemCount(): Int {
        return this.friends.size
    }

    override fun onBindViewHolder(holder: RecentlyAddedViewHolder, position: Int) {
        val friend: Friend = this.friends[position]
        holder.bindFriend(friend)
    }

    class RecentlyAddedViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        /**
         * Null until bindFriend runs, so a tap on a row that was never bound does nothing.
         */
        private var friend_id: Int? = null

        init {
            v.setOnClickListener(this)
        }

        fun bindFriend(friend: Friend) {
            friend_id = friend.id
            this.view.findViewById<TextView>(R.id.friend_name_textView).text = friend.name
            this.view.findViewById<TextView>(R.id.friend_email_textView).text = friend.email
        }

        /**
         * The friend is looked up again by id rather than kept from binding; if it no longer
         * exists or the host is not an AddFriendActivity, nothing is sent, and the Realm is closed
         * either way.
         */
        override fun onClick(v: View) {
            if (friend_id != null) {
                val realm = Realm.getDefaultInstance()
                val friend = Friend.friend_model.getFriend(realm, friend_id!!)
                if (friend != null)
                    (view.context as? AddFriendActivity)?.attemptAddFriend(friend.email)
                realm.close()
            }
        }

    }

}
