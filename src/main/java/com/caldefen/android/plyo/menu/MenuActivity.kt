/*
 * Shows the side menu as a vertical list of fixed labels, which MenuRecyclerAdapter binds to rows
 * and turns into navigation on tap. The left header button shows a hamburger icon and closes this
 * screen with a slide animation instead of opening anything.
 */
package com.caldefen.android.plyo.menu

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity

class MenuActivity : MenuInterfaceActivity() {
    private lateinit var adapter: MenuRecyclerAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        //initialize linear layout manager for recycler
        linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setLayoutManager(linearLayoutManager)

        // Each label must match a case in the adapter's click handler exactly. A label with no
        // matching case, such as a misspelled one, shows a row that does nothing when tapped.
        val labels = arrayListOf(
            "Home", "Rewards", "Locations", "Help and Feedback", "Free Points", "Reward History", "Sign Out"
        )

        adapter = MenuRecyclerAdapter(labels)
        val recycler = findViewById<RecyclerView>(R.id.recyclerView)
        recycler.adapter = adapter
    }

    /**
     * Rebinding every row re-reads the Rewards badge count, so calling this refreshes that badge.
     */
    fun reloadRecyclerData() {adapter.notifyDataSetChanged()}

    override fun getMenuTitle() = "Menu"
    override fun getLeftMenuBitmap(): Bitmap {
        return  BitmapFactory.decodeResource(getResources(), R.drawable.hamburger);
    }
    override fun onLeftMenuSelected() {
        finish()
        // This is called after finish so the closing screen slides out with the given animations
        // instead of the default transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
