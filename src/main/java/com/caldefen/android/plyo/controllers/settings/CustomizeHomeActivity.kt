/*
 * Shows a vertical list of activity stats, built once in onCreate from
 * ActivityStat.activityStats() and handed to CustomizeHomeRecyclerAdapter, which draws one row per
 * stat.
 */
package com.caldefen.android.plyo.controllers.settings

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.models.realm.ActivityStat

class CustomizeHomeActivity : MenuInterfaceActivity() {

    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * A fixed title handed to the MenuInterfaceActivity base through this override.
     */
    override fun getMenuTitle(): String {
        return "Customize Home"
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customize_home)

        // Vertical and not reversed, so the first stat in the list is drawn at the top.
        linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        val recyclerView = findViewById<RecyclerView>(R.id.locations_recyclerview)
        recyclerView.layoutManager = linearLayoutManager
        // The list is read only here; nothing in this class reloads it, so later changes to the
        // stats show only when the activity is created again.
        recyclerView.adapter = CustomizeHomeRecyclerAdapter(ActivityStat.activityStats())
    }
}
