/*
 * Binds a list of ActivityStat objects to RecyclerView rows. onCreateViewHolder inflates a row
 * layout, and onBindViewHolder picks the stat at the row's position and passes it to the holder,
 * which writes the stat's type and goal into two text views. The row count is the list size, so an
 * empty list shows no rows.
 */
package com.caldefen.android.plyo.controllers.settings

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.inflate
import com.caldefen.android.plyo.models.realm.ActivityStat

import java.util.ArrayList

class CustomizeHomeRecyclerAdapter(private val activity_stats: ArrayList<ActivityStat>)
    : RecyclerView.Adapter<CustomizeHomeRecyclerAdapter.CustomizeHomeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomizeHomeViewHolder {
        val inflatedView = parent.inflate(R.layout.customize_home_recyclerview_item_row, false)
        return CustomizeHomeViewHolder(inflatedView)
    }

    /**
     * RecyclerView asks only for positions below this count, so the index lookup in
     * onBindViewHolder stays in range.
     */
    override fun getItemCount(): Int = activity_stats.size

    override fun onBindViewHolder(holder: CustomizeHomeViewHolder, position: Int) {
        val itemStat = activity_stats[position]
        holder.bindActivityStat(itemStat)
    }

    class CustomizeHomeViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var view: View = v

        /**
         * The two text views are looked up on every bind rather than kept in the holder. The goal
         * is converted with toString before it is shown.
         */
        fun bindActivityStat(activity_stat: ActivityStat) {
            view.findViewById<TextView>(R.id.customize_home_item_type_textview).text = activity_stat.getActivity_type()
            view.findViewById<TextView>(R.id.customize_home_item_goal_textview).text = activity_stat.getGoal().toString()
        }
    }
}
