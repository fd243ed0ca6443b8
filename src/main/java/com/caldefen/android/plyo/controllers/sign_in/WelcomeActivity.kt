/*
 * Entry screen whose two handlers open CreateAccountActivity or SignInActivity, each sliding the
 * new screen in from the right. It only loads its layout and keeps no state.
 */
package com.caldefen.android.plyo.controllers.sign_in

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.sign_in.sign_up.CreateAccountActivity

class WelcomeActivity : PlyoActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_welcome)
    }

    //----------------------------------
    // MARK: - IBActions
    //----------------------------------

    fun didTapSignUp(view: View) {
        // The View parameter matches a layout click handler's signature; the view itself is not
        // used.
        val intent = Intent(this, CreateAccountActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    fun didTapSignIn(view: View) {
        // This screen is not finished, so leaving sign-in through its back button returns here.
        val intent = Intent(this, SignInActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
