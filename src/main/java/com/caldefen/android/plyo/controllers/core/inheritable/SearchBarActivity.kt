/*
 * Hosts a search bar menu in which typing hides the back arrow and shows a clear icon, and
 * emptying the text reverses that. Each switch is animated by re-anchoring the search bar's left
 * edge in a ConstraintLayout. showing_back_button records which layout is applied, so the show
 * animation runs only when the text goes from non-empty to empty. After every text change,
 * reloadDataBasedOnSearch lets subclasses refilter their data.
 */
package com.caldefen.android.plyo.controllers.core.inheritable

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.SearchBarFragment
import com.caldefen.android.plyo.controllers.core.fragments.SearchBarMenuFragment
import org.jetbrains.anko.dip

open class SearchBarActivity : PlyoActivity(), SearchBarMenuFragment.SearchBarMenuInterface, SearchBarFragment.SearchBarInterface {

    /**
     * True while the search bar sits to the right of the back arrow; it starts true to match an
     * empty search.
     */
    var showing_back_button = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onBackSelected() {
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Typing "a" sets the flag false, shows the clear icon and hides the arrow. Deleting back to
     * "" finds the flag false, so the arrow returns and the flag becomes true, and a further empty
     * change only reloads. Every non-empty change runs hideBackButton again with the same
     * constraints.
     */
    override fun onSearchBarTextChanged(search_text: String) {

        if (search_text.count() == 0 && !showing_back_button) {
            showing_back_button = true
            findViewById<ImageView>(R.id.clear_imageView).visibility = View.GONE
            showBackButton()
        }
        else if (search_text.isNotEmpty()) {
            showing_back_button = false
            findViewById<ImageView>(R.id.clear_imageView).visibility = View.VISIBLE
            hideBackButton()
        }

        reloadDataBasedOnSearch()
    }

    /**
     * Empty hook, called after each text change, including when the text becomes empty.
     */
    open fun reloadDataBasedOnSearch() {

    }

    private fun showBackButton() {
        // Make the animation
        val constraintSet = ConstraintSet()
        val constraintLayout = findViewById<ConstraintLayout>(R.id.search_bar_menu_constraintLayout)

        //Clone your dynamic layout and assign it to "ConstraintSet"
        constraintSet.clone(constraintLayout)

        constraintSet.clear(R.id.search_bar_fragment, ConstraintSet.LEFT)
        // dip(10) converts 10 dp to pixels, leaving a gap between the arrow's right edge and the
        // search bar.
        constraintSet.connect(R.id.search_bar_fragment, ConstraintSet.LEFT, findViewById<ImageView>(R.id.search_bar_back_imageview).id, ConstraintSet.RIGHT, dip(10))

        // beginDelayedTransition must run before applyTo, so the constraint change is recorded and
        // animated instead of applied at once.
        val transition = AutoTransition()
        // In milliseconds.
        transition.duration = 300
        // Shows the arrow only after the bar has finished sliding right, so it does not appear
        // under the moving bar.
        transition.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                findViewById<ImageView>(R.id.search_bar_back_imageview).visibility = View.VISIBLE
            }

            override fun onTransitionStart(transition: Transition) {

            }

            override fun onTransitionCancel(transition: Transition) {

            }

            override fun onTransitionPause(transition: Transition) {

            }

            override fun onTransitionResume(transition: Transition) {

            }
        })

        //Where 'constraintLayout' is your parent ConstraintLayout
        TransitionManager.beginDelayedTransition(constraintLayout, transition)

        //Apply the changes to the parent dynamic layout
        constraintSet.applyTo(constraintLayout)
    }

    private fun hideBackButton() {
        // Make the animation
        val constraintSet = ConstraintSet()
        val constraintLayout = findViewById<ConstraintLayout>(R.id.search_bar_menu_constraintLayout)

        //Clone your dynamic layout and assign it to "ConstraintSet"
        constraintSet.clone(constraintLayout)

        constraintSet.clear(R.id.search_bar_fragment, ConstraintSet.LEFT)
        // Anchoring to the parent's left edge lets the bar slide over the space the arrow took.
        constraintSet.connect(R.id.search_bar_fragment, ConstraintSet.LEFT, constraintLayout.id, ConstraintSet.LEFT, dip(10))

        val transition = AutoTransition()
        transition.duration = 300
        // Makes the arrow invisible at the start, before the bar slides over it. INVISIBLE rather
        // than GONE keeps the arrow's size, so showBackButton can anchor to its right edge again.
        transition.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {
                findViewById<ImageView>(R.id.search_bar_back_imageview).visibility = View.INVISIBLE
            }

            override fun onTransitionEnd(transition: Transition) {
                findViewById<ImageView>(R.id.search_bar_back_imageview).visibility = View.INVISIBLE
            }

            override fun onTransitionCancel(transition: Transition) {

            }

            override fun onTransitionPause(transition: Transition) {

            }

            override fun onTransitionResume(transition: Transition) {

            }
        })

        //Where 'constraintLayout' is your parent ConstraintLayout
        TransitionManager.beginDelayedTransition(constraintLayout, transition)

        //Apply the changes to the parent dynamic layout
        constraintSet.applyTo(constraintLayout)
    }
}
