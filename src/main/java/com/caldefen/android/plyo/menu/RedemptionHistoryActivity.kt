/*
 * Lists the stored student's reward redemptions, showing the shared Redemption.redemptions list at
 * once and then replacing it with a fresh download. A pulsing loader runs while the shared list is
 * empty on entry, and it stops only when a successful response arrives. A failed call is only
 * logged, so the loader and the old list stay as they were. After a download, the list is sorted
 * by date_created in descending order and a new adapter is built over it.
 */
package com.caldefen.android.plyo.menu

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.inheritable.MenuInterfaceActivity
import com.caldefen.android.plyo.models.in_memory.Redemption
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.Redemption_Networking
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RedemptionHistoryActivity : MenuInterfaceActivity() {
    private lateinit var adapter: RedemptionsRecyclerAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * This stays null until startLoadingPulser runs, and endLoadingPulser then skips the cancel.
     */
    var pulsate: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redemption_history)

        //initialize linear layout manager for recycler
        linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val recyclerView = findViewById<RecyclerView>(R.id.redemptions_recyclerview)
        recyclerView.setLayoutManager(linearLayoutManager)

        adapter = RedemptionsRecyclerAdapter(Redemption.redemptions)
        val recycler = findViewById<RecyclerView>(R.id.redemptions_recyclerview)
        recycler.adapter = adapter

        // A non-empty list from an earlier visit is shown straight away without the loader, and
        // the download below still refreshes it.
        if(Redemption.redemptions.size == 0) {
            startLoadingPulser()
        }else {
            endLoadingPulser()
        }

        downloadRedemptions()
    }

    private fun downloadRedemptions() {
        val callback = object: Callback<ArrayList<Redemption>> {
            override fun onFailure(call: Call<ArrayList<Redemption>>, t: Throwable) {
                Log.e("Redemption History", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<ArrayList<Redemption>>,response: Response<ArrayList<Redemption>>) {
                //api network call was succesful
                val redemptions = response.body()
                // A response that is not successful, or one with a null body, leaves the list and
                // the loader untouched.
                if (response.isSuccessful && redemptions != null) {
                    // Clearing the old list also empties the list the current adapter still holds.
                    // reloadRedemptions then swaps in a new adapter built over the downloaded
                    // list.
                    Redemption.redemptions.clear()
                    Redemption.redemptions = redemptions
                    val downloaded = Redemption.redemptions
                    // The list is sorted only when it has two or more entries, because shorter
                    // lists have nothing to reorder.
                    if (downloaded.size > 1) {
                        downloaded.sortByDescending { it.date_created }
                    }
                    reloadRedemptions()
                }
            }
        }

        //start fetching the stored student's redemptions from the api
        val student = Student.getStudentFromRealm()

        // Without a stored student no request is sent, so an empty screen keeps pulsing.
        if (student != null) {
            val redemption_networking = Redemption_Networking(student.plyo_uid)
            redemption_networking.getRedemptions(callback)
        }
    }

    private fun reloadRedemptions() {
        endLoadingPulser()
        // A new adapter is built here instead of notifying the old one, because the shared list
        // now refers to a different object.
        adapter = RedemptionsRecyclerAdapter(Redemption.redemptions)
        val recycler = findViewById<RecyclerView>(R.id.redemptions_recyclerview)
        recycler.adapter = adapter

        if(Redemption.redemptions.size == 0) {
            // The empty message is only ever made visible here and is never hidden again.
            findViewById<TextView>(R.id.no_redemptions_textview).visibility = View.VISIBLE
        }
    }


    //Create the pulsing light animation object loading indicator
    fun startLoadingPulser() {
        // The view starts at scale 0, so each cycle grows it to full size while fading it to alpha
        // 0 over 2000 ms, repeating without end.
        findViewById<View>(R.id.loading_pulser_view).scaleX = 0f
        findViewById<View>(R.id.loading_pulser_view).scaleY = 0f
        var pvhX: PropertyValuesHolder = PropertyValuesHolder.ofFloat("scaleX", 1f)
        var pvhY: PropertyValuesHolder = PropertyValuesHolder.ofFloat("scaleY", 1f)
        var pvhA: PropertyValuesHolder = PropertyValuesHolder.ofFloat("alpha", 0f)
        pulsate = ObjectAnimator.ofPropertyValuesHolder(findViewById<View>(R.id.loading_pulser_view), pvhX, pvhY, pvhA)
        pulsate?.setDuration(2000)
        pulsate?.setRepeatCount(ObjectAnimator.INFINITE)
        pulsate?.setInterpolator(DecelerateInterpolator())
        pulsate?.start()
    }

    fun endLoadingPulser() {
        pulsate?.cancel()
        // Cancelling leaves the view mid-cycle, so it is also hidden to remove any partly scaled
        // circle.
        findViewById<View>(R.id.loading_pulser_view).visibility = View.INVISIBLE
    }


    override fun getMenuTitle() = "Reward History"
}
