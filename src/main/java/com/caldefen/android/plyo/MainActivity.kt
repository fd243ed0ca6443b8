/*
 * Hosts the bottom-navigation screen. The controller of nav_host_fragment drives both the action
 * bar and the BottomNavigationView, so choosing a tab navigates there and the bar follows the
 * current destination.
 */
package com.caldefen.android.plyo

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
// Passing each menu ID as a set of Ids because each
// menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.navigation_home,
                R.id.navigation_dashboard,
                R.id.navigation_notifications
            ))
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        // The three tabs are top-level destinations and there is no openable layout, so no Up
        // arrow shows on them. The fallback listener returns false for any Up request the
        // controller cannot handle.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
    }
}
