/*
 * Displays the activity-level selection screen; the class adds no behaviour beyond inflating its
 * layout in onCreate.
 */
package com.caldefen.android.plyo.controllers.sign_in.onboarding

import android.os.Bundle
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.R

class SelectActivityLevelActivity : PlyoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_activity_level)
    }
}
