/*
 * Gives activities that extend this class default MenuFragment behaviour. The left item shows a
 * back arrow and closes the activity with a left-to-right slide. The right emblem is hidden and
 * ignores taps, and the title is "Plyo"; subclasses override any of these.
 */
package com.caldefen.android.plyo.controllers.core.inheritable

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.MenuFragment

abstract class MenuInterfaceActivity : PlyoActivity(), MenuFragment.MenuInterface {
    override fun getLeftMenuBitmap(): Bitmap {

        return BitmapFactory.decodeResource(resources, R.drawable.back)
    }

    override fun onLeftMenuSelected() {
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun getRightMenuBitmap(): Bitmap {
        return BitmapFactory.decodeResource(resources, R.drawable.plyo_emblem_white)
    }

    override fun onRightMenuSelected() {

    }

    override fun showRightMenuImageView(): Boolean {
        return false
    }

    override fun getMenuTitle(): String {
        return "Plyo"
    }

}
