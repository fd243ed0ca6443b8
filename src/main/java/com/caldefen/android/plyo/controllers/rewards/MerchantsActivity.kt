/*
 * Shows the rewards merchant list, choosing between a single combined recycler feed and a
 * segmented feed fragment by how many local merchants are loaded. onCreate and reloadMerchants
 * apply the same rule: with more than four local merchants the recycler is hidden and emptied and
 * the fragment shown; otherwise the recycler lists featured merchants, then local and online ones
 * shuffled with new-reward merchants first. When no local or online merchants exist, a pulsing
 * loading view runs, and onCreate also asks the location manager for nearby merchants.
 * Segmented-control callbacks go straight to the fragment, and onPause submits recorded records on
 * a background thread.
 */
package com.caldefen.android.plyo.controllers.rewards

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.HomeActivity
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.SegmentedControlFragment
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.models.in_memory.Merchant
import org.jetbrains.anko.doAsync

class MerchantsActivity : MenuInterfaceActivity(), SegmentedMerchantsFeedFragment.SegmentedMerchantsFeedInterface, SegmentedControlFragment.SegmentedControlInterface {
    /**
     * Holds the list last built for the single feed; reloadMerchants compares its size with the
     * three sources to decide whether to rebuild, so an unchanged count keeps the earlier shuffled
     * order.
     */
    var merchants : List<Merchant> = listOf()
    lateinit var single_feed_adapter: MerchantsRecyclerAdapter
    lateinit var single_feed_linearLayoutManager: LinearLayoutManager
    /**
     * The running pulse animation, or null before the first start; kept so a later start or end
     * can cancel it.
     */
    var pulsate: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchants)

        single_feed_linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.single_feed_recyclerView).layoutManager = single_feed_linearLayoutManager

        // Featured merchants are not counted here, so with only featured merchants this branch
        // still runs.
        if (Merchant.online_merchants.size + Merchant.local_merchants.size == 0) {
            startLoadingPulser()
            CaldeFen.mCaldeFen.location_manager.requestLocationForNearbyMerchants()
        } else if (Merchant.local_merchants.size > 4) {
            findViewById<RecyclerView>(R.id.single_feed_recyclerView).visibility = View.INVISIBLE
            // An empty adapter replaces any earlier one, so the hidden recycler holds no items.
            single_feed_adapter = MerchantsRecyclerAdapter(ArrayList())
            findViewById<RecyclerView>(R.id.single_feed_recyclerView).adapter = single_feed_adapter
            (supportFragmentManager.findFragmentById(R.id.fragment_segmented_merchants_feed) as SegmentedMerchantsFeedFragment).view?.visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.single_feed_recyclerView).visibility = View.VISIBLE
            // Featured merchants stay first in their own order; the rest are shuffled, then
            // sortedBy puts false (has new rewards) before true, and being stable it keeps the
            // shuffled order inside each group, e.g. [B, C(new), A(new)] becomes [C, A, B].
            merchants = Merchant.featured_merchants + (Merchant.local_merchants + Merchant.online_merchants).shuffled().sortedBy { !it.hasNewRewards() }
            single_feed_adapter = MerchantsRecyclerAdapter(merchants)
            findViewById<RecyclerView>(R.id.single_feed_recyclerView).adapter = single_feed_adapter
            (supportFragmentManager.findFragmentById(R.id.fragment_segmented_merchants_feed) as SegmentedMerchantsFeedFragment).view?.visibility = View.INVISIBLE
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to the screen, including right after onCreate, so merchant lists
        // changed meanwhile are picked up.
        reloadMerchants()
    }

    override fun onPause() {
        super.onPause()

        // Anko's doAsync runs the submission on a background thread, so pausing does not wait on
        // it.
        doAsync {
            CaldeFen.mCaldeFen.kinesisRecorder.submitAllRecords()
        }

    }

    /**
     * Refreshes the fragment first, then sets the pulser, then picks the feed by the same rule as
     * onCreate; unlike onCreate it never requests location.
     */
    fun reloadMerchants() {
        (supportFragmentManager.findFragmentById(R.id.fragment_segmented_merchants_feed) as SegmentedMerchantsFeedFragment).reloadMerchants()

        if(Merchant.online_merchants.size + Merchant.local_merchants.size > 0) {
            endLoadingPulser()
        }
        else {
            startLoadingPulser()
        }

        if (Merchant.local_merchants.size > 4) {
            findViewById<RecyclerView>(R.id.single_feed_recyclerView).visibility = View.INVISIBLE
            single_feed_adapter = MerchantsRecyclerAdapter(ArrayList())
            findViewById<RecyclerView>(R.id.single_feed_recyclerView).adapter = single_feed_adapter
            (supportFragmentManager.findFragmentById(R.id.fragment_segmented_merchants_feed) as SegmentedMerchantsFeedFragment).view?.visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.single_feed_recyclerView).visibility = View.VISIBLE
            // Scroll state is saved before the adapter is swapped and restored afterwards, so the
            // visible position survives the reload.
            val recyclerViewState = findViewById<RecyclerView>(R.id.single_feed_recyclerView).layoutManager?.onSaveInstanceState()
            // Rebuild only on a count change: with 2 featured, 3 local and 1 online, a 6-item list
            // is kept as is and not reshuffled.
            if(merchants.size != Merchant.featured_merchants.size + Merchant.local_merchants.size + Merchant.online_merchants.size) {
                merchants = Merchant.featured_merchants + (Merchant.local_merchants + Merchant.online_merchants).shuffled().sortedBy { !it.hasNewRewards() }
            }
            // A fresh adapter is attached even when the list itself was kept.
            single_feed_adapter = MerchantsRecyclerAdapter(merchants)
            findViewById<RecyclerView>(R.id.single_feed_recyclerView).adapter = single_feed_adapter
            findViewById<RecyclerView>(R.id.single_feed_recyclerView).layoutManager?.onRestoreInstanceState(recyclerViewState)
            (supportFragmentManager.findFragmentById(R.id.fragment_segmented_merchants_feed) as SegmentedMerchantsFeedFragment).view?.visibility = View.INVISIBLE
        }
    }

    override fun getMenuTitle(): String {
        return "Rewards"
    }

    override fun onLeftMenuSelected() {
        val intent = Intent(this, HomeActivity::class.java)
        // NEW_TASK with CLEAR_TASK clears the current task, so HomeActivity starts as its only
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun startLoadingPulser() {
        // Each pulse grows from zero to full size while fading out over 2000 ms, repeating until
        // cancelled. A pulse already running is cancelled first, so only one runs at a time.
        pulsate?.cancel()
        // Scale is reset to zero so each start grows from nothing, even if an earlier pulse was
        // cancelled midway.
        findViewById<View>(R.id.loading_pulser_view).scaleX = 0f
        findViewById<View>(R.id.loading_pulser_view).scaleY = 0f

        // Each holder gives only an end value, so the animator starts from the view's current
        // values: scale 0 set above, alpha as it stands.
        val animation = ObjectAnimator.ofPropertyValuesHolder(findViewById<View>(R.id.loading_pulser_view),
                PropertyValuesHolder.ofFloat("scaleX", 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f),
                PropertyValuesHolder.ofFloat("alpha", 0f)
        )
        animation?.duration = 2000
        // With the default restart mode each cycle jumps back to the start values and grows again.
        animation?.repeatCount = ObjectAnimator.INFINITE
        animation?.interpolator = DecelerateInterpolator()
        animation?.start()
        pulsate = animation
    }

    override fun endLoadingPulser() {
        pulsate?.cancel()
        findViewById<View>(R.id.loading_pulser_view).visibility = View.INVISIBLE
    }

    override fun optionCount(): Int {
        // The cast throws if the fragment is missing or of another type; option count, titles and
        // selection are all answered by the fragment.
        return (supportFragmentManager.findFragmentById(R.id.fragment_segmented_merchants_feed) as SegmentedMerchantsFeedFragment).optionCount()
    }

    override fun optionTitle(index: Int): String {
        return (supportFragmentManager.findFragmentById(R.id.fragment_segmented_merchants_feed) as SegmentedMerchantsFeedFragment).optionTitle(index)
    }

    override fun onSelected(index: Int) {
        (supportFragmentManager.findFragmentById(R.id.fragment_segmented_merchants_feed) as SegmentedMerchantsFeedFragment).onSelected(index)
    }

}
