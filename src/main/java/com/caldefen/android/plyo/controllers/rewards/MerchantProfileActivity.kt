/*
 * Shows one merchant's rewards in a vertical list under a banner image, with the merchant id taken
 * from the launching intent. When Merchant.getMerchant holds the merchant, the page is built at
 * once. Otherwise, and only when the screen was opened from a notification, the merchant is
 * fetched over the network and its rewards are filtered before the page is built.
 * setUpPageAfterMerchantLoad and reloadRewards both rebuild the adapter from the merchant field,
 * so that field must be set before either runs. A pulsing animation held in pulsate stands in for
 * the list while there are no rewards, and a scroll listener fades the menu bar in as the list
 * moves.
 */
package com.caldefen.android.plyo.controllers.rewards

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldefen.android.plyo.PlyoActivity
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.menu.RedemptionHistoryActivity
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.MerchantNotification_Networking
import com.caldefen.android.plyo.networking.MerchantRefreshRewards_Networking
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_merchant_profile.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MerchantProfileActivity : PlyoActivity() {

    /**
     * Set from the intent extra in onCreate, and reloadRewards looks the merchant up again by this
     * id.
     */
    var merchant_id   = 0
    /**
     * Stays uninitialised while a notification fetch is pending, which is why reloadRewards checks
     * isInitialized.
     */
    private lateinit var merchant           : Merchant

    private lateinit var adapter            : MerchantProfileRewardsRecyclerAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Only one pulse runs at a time, because startLoadingPulser cancels the previous animator
     * before it replaces it.
     */
    var pulsate : ObjectAnimator? = null

    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate (savedInstanceState)
        setContentView (R.layout.activity_merchant_profile)

        this.linearLayoutManager = LinearLayoutManager (this, RecyclerView.VERTICAL, false)
        merchant_profile_recyclerView.layoutManager = this.linearLayoutManager

        if (intent.hasExtra ("merchant_id")) {
            // The extra is read as a Serializable and cast to Int, so an extra of any other type
            // throws ClassCastException.
            this.merchant_id = intent.extras!!.getSerializable ("merchant_id") as Int

            if (Merchant.getMerchant (merchant_id) != null) {
                this.merchant = Merchant.getMerchant (this.merchant_id)!!

                // Refresh Rewards
                if (intent.hasExtra ("from_notification")) {
                    // The stored merchant is refreshed through MerchantRefreshRewards_Networking
                    // while the page is built from the stored copy, and the non-null assertion
                    // throws if Realm holds no student.
                    val student_uid_string = Student.getStudentFromRealm ()!!.plyo_uid
                    val merchantRefreshRewards_Networking = MerchantRefreshRewards_Networking (student_uid_string)
                    merchantRefreshRewards_Networking.getMerchant (this.merchant.id)
                }

                setUpPageAfterMerchantLoad ()
            } else {
                if (intent.hasExtra ("from_notification")) {
                    startLoadingPulser ()
                    // The callback runs after onCreate has returned, and a null body or a failure
                    // leaves the pulser running with no list.
                    val NotificationsCallback: Callback<Merchant> = object : Callback<Merchant> {
                        override fun onResponse (call: Call<Merchant>, response: Response<Merchant>) {
                            if (response.body () != null) {
                                merchant = response.body ()!!

                                // The rewards are sorted by point cost, and then any reward the
                                // user has used up is dropped: for example, user_redemptions_total
                                // 2 with a per-user maximum of 2 fails the filter.
                                merchant.rewards = merchant.rewards.sortedBy { it.point_cost }.toMutableList ()
                                merchant.rewards = merchant.rewards.filter { it.user_redemptions_total < it.per_user_maximum_redemptions_total }.toMutableList ()

                                setUpPageAfterMerchantLoad()
                            }
                        }
                        override fun onFailure (call: Call<Merchant>, t: Throwable) {
                            Log.e ("Advertiser Notification", "Problem calling Plyo API", t)
                        }
                    }
                    // With no stored student, onCreate returns here, so the impression handling
                    // and the scroll and touch listeners below are never set up.
                    val student_uid_string = (Student.getStudentFromRealm() ?: return).plyo_uid
                    val networkNotification = MerchantNotification_Networking (student_uid_string)
                    networkNotification.getAdvertiser (NotificationsCallback, merchant_id)
                } else {
                    // With no stored merchant and no notification, there is nothing to show.
                    finish ()
                    return
                }
            }

            // This is reached from both branches above, so it runs whether the merchant was stored
            // or is still loading.
            if (this.intent.hasExtra ("checkout_notification_impression_id")) {
                this.handleCheckoutNotificationCampaignOpened (this.intent.extras!!.getSerializable ("checkout_notification_impression_id") as Int)
            }

            // The menu bar starts hidden, and the scroll listener below fades it in.
            menu_constraintLayout.alpha = 0f

            merchant_profile_recyclerView.addOnScrollListener (object: RecyclerView.OnScrollListener() {
                override fun onScrolled (recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled (recyclerView, dx, dy)

                    // RecyclerView Scroll values and dimensions
                    val currentScrollPosition   = recyclerView.computeVerticalScrollOffset () / this@MerchantProfileActivity.resources.displayMetrics.density
                    val maxScrollPosition       = recyclerView.computeVerticalScrollRange () / this@MerchantProfileActivity.resources.displayMetrics.density
                    // The range minus the visible height is the largest offset the list can reach,
                    // and the second branch uses it to detect being within 20 dp of the end.
                    val maxScrollRecyclerViewHeight = recyclerView.height / this@MerchantProfileActivity.resources.displayMetrics.density

                    // Below 80 dp of scroll the menu is hidden, above 140 dp it is fully shown,
                    // and in between its alpha rises linearly.
                    val fade_start = 80f
                    if (currentScrollPosition < fade_start) {
                        if (menu_constraintLayout.alpha != 0f) {
                            menu_constraintLayout.alpha = 0f
                        }
                    } else if (currentScrollPosition - 20 >= maxScrollPosition - maxScrollRecyclerViewHeight) {
                        // Near the end of the list: keep the current alpha
                    } else if (currentScrollPosition > fade_start + 60f) {
                        if (menu_constraintLayout.alpha != 1f) {
                            menu_constraintLayout.alpha = 1f
                        }
                    } else {
                        // When the list cannot scroll the full 140 dp, the fade is squeezed into
                        // the scroll that remains: a range of 500 and a height of 400 give
                        // fade_end 20, so an offset of 90 gives alpha 0.5, while the normal case
                        // gives alpha 0.5 at an offset of 110.
                        val fade_end = if (maxScrollRecyclerViewHeight + fade_start + 60f > maxScrollPosition) {
                            (maxScrollPosition) - (maxScrollRecyclerViewHeight) - fade_start
                        } else {
                            60f
                        }
                        menu_constraintLayout.alpha = (currentScrollPosition - fade_start) / fade_end
                    }
                }
            })

            merchant_profile_recyclerView.setOnTouchListener (object : View.OnTouchListener {
                override fun onTouch (v: View?, event: MotionEvent?): Boolean {
                    // Returning true consumes the touch when it lands in the top 180 dp band less
                    // the current scroll offset: at density 2 with an offset of 100 px, touches
                    // above rawY 260 are swallowed.
                    val dpi = resources.displayMetrics.density
                    return if (event != null) {
                        event.rawY < ((180*dpi) - merchant_profile_recyclerView.computeVerticalScrollOffset ())
                    } else {
                        false
                    }
                }
            })

        } else {
            finish ()
            return
        }
    }

    fun setUpPageAfterMerchantLoad () {
        // capitalize only upper-cases the first character of the name.
        title_textview.text = this.merchant.name.capitalize ()

        // An empty rewards list keeps the pulser running in place of the list.
        if (this.merchant.rewards.size == 0) {
            startLoadingPulser ()
        } else {
            endLoadingPulser ()
        }
        // Each call builds a new adapter from a fresh sorted copy of the rewards and hands it the
        // merchant too.
        val list = ArrayList (this.merchant.rewards.sortedBy { it.point_cost })
        this.adapter = MerchantProfileRewardsRecyclerAdapter (list)
        this.adapter.merchant = this.merchant

        merchant_profile_recyclerView.adapter = this.adapter

        // Both Picasso callbacks are empty, so a failed load leaves the banner view as it was.
        Picasso.get ().load ("https://cdn.example/advertiser-banners/" + this.merchant.banner_image_key)
                .into(banner_imageView, object : com.squareup.picasso.Callback {
                    override fun onSuccess () {
                    }
                    override fun onError (ex: Exception) {
                    }
                })
    }

    fun startLoadingPulser () {
        pulsate?.cancel ()
        // The scale is reset to 0 so that each run grows from nothing while alpha drops to 0,
        // giving a two-second pulse that repeats until it is cancelled.
        loading_pulser_view.scaleX = 0f
        loading_pulser_view.scaleY = 0f

        pulsate = ObjectAnimator.
                ofPropertyValuesHolder (loading_pulser_view,
                        PropertyValuesHolder.ofFloat ("scaleX", 1f),
                        PropertyValuesHolder.ofFloat ("scaleY", 1f),
                        PropertyValuesHolder.ofFloat ("alpha", 0f))
        pulsate?.duration = 2000
        pulsate?.repeatCount = ObjectAnimator.INFINITE
        pulsate?.interpolator = DecelerateInterpolator ()
        pulsate?.start ()

    }

    fun endLoadingPulser () {
        pulsate?.cancel ()
        // Cancelling leaves the view in its mid-animation state, so the view is hidden rather than
        // reset.
        loading_pulser_view.visibility = View.INVISIBLE
    }

    fun reloadRewards () {
        // A merchant loaded from a notification is in no list and stays as loaded.
        if (Merchant.getMerchant (merchant_id) != null || this::merchant.isInitialized) {
            // The stored copy is preferred, and otherwise the merchant loaded from the
            // notification is kept.
            this.merchant = Merchant.getMerchant (this.merchant_id) ?: this.merchant
            // Unlike setUpPageAfterMerchantLoad, an empty list does not restart the pulser, and
            // the rewards are not re-sorted.
            if (this.merchant.rewards.size > 0) {
                endLoadingPulser ()
            }
            val list = ArrayList (this.merchant.rewards)
            this.adapter = MerchantProfileRewardsRecyclerAdapter (list)
            this.adapter.merchant = this.merchant
            merchant_profile_recyclerView.adapter = this.adapter
        } else {
            // No merchant is stored or loaded, so the screen closes.
            finish ()
        }
    }

    fun onBackButtonClicked (view: View) {
        finish ()
        // The back transition slides this screen out to the right.
        overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right)
    }
    fun onRedemptionHistoryButtonClicked (view: View) {
        val redemptionHistoryActivity = Intent (this, RedemptionHistoryActivity::class.java)
        startActivity (redemptionHistoryActivity)
        // The history screen slides in from the right, which mirrors the back transition.
        overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
