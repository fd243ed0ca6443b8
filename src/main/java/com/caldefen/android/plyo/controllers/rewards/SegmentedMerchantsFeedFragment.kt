/*
 * Shows two vertical merchant lists, in-store and online, in RecyclerViews of which only one is
 * visible at a time, chosen through a child segmented control fragment. The host activity must
 * implement the pulser interface, captured in onAttach, before onActivityCreated builds adapters
 * from the shared Merchant lists. Each list is featured merchants followed by local or online
 * merchants with new-reward merchants first. While merchants are not yet arranged by proximity,
 * the in-store list stays hidden and a nearby-merchants location request runs with the pulser on.
 * reloadMerchants rebuilds both adapters, keeping scroll positions, and selected_index lets it
 * reapply the visible segment.
 */
package com.caldefen.android.plyo.controllers.rewards

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.controllers.core.fragments.SegmentedControlFragment
import com.caldefen.android.plyo.models.in_memory.Merchant
import kotlin.random.Random

class SegmentedMerchantsFeedFragment : Fragment()
{
    /**
     * Both adapters are replaced wholesale on every build or reload rather than updated in place,
     * so a reference kept to an earlier adapter no longer matches the list on screen.
     */
    lateinit var in_store_adapter : MerchantsRecyclerAdapter
    lateinit var online_adapter : MerchantsRecyclerAdapter

    lateinit var in_store_linearLayoutManager : LinearLayoutManager
    lateinit var online_linearLayoutManager : LinearLayoutManager

    // 0 = local, 1 = online
    private var selected_index = 0

    /**
     * Loading indicator callbacks the host activity must provide; onAttach throws
     * ClassCastException when the context does not implement them.
     */
    interface SegmentedMerchantsFeedInterface
    {
        fun startLoadingPulser()
        fun endLoadingPulser()
    }
    /**
     * Assigned in onAttach, so every method that calls the listener depends on the fragment being
     * attached first.
     */
    private lateinit var listener : SegmentedMerchantsFeedInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_segmented_merchants_feed, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)

        /// MERCHANTS RECYCLER VIEW(s)
        in_store_linearLayoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        online_linearLayoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.in_store_recyclerView).layoutManager = in_store_linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.online_recyclerView).layoutManager = online_linearLayoutManager

        // sortedBy with a Boolean key orders false before true, so negating hasNewRewards puts
        // merchants with new rewards first, and the stable sort keeps the original order within
        // each group; local [A(no), B(yes), C(no)] becomes [B, A, C], appended after the featured
        // merchants.
        in_store_adapter = MerchantsRecyclerAdapter(Merchant.featured_merchants + Merchant.local_merchants.sortedBy{!it.hasNewRewards()})
        requireView().findViewById<RecyclerView>(R.id.in_store_recyclerView).adapter = in_store_adapter

        online_adapter = MerchantsRecyclerAdapter(Merchant.featured_merchants + Merchant.online_merchants.sortedBy{!it.hasNewRewards()})
        requireView().findViewById<RecyclerView>(R.id.online_recyclerView).adapter = online_adapter
        // The online list starts hidden; the randomizeSelectedMerchantList call at the end decides
        // which list is actually shown.
        requireView().findViewById<RecyclerView>(R.id.online_recyclerView).visibility = View.INVISIBLE

        // More than four local merchants is the threshold for populated lists: with 5 both lists
        // are filled, with 4 or fewer both get empty adapters.
        if (Merchant.local_merchants.size > 4)
        {
            in_store_adapter = MerchantsRecyclerAdapter(Merchant.featured_merchants + Merchant.local_merchants.sortedBy{!it.hasNewRewards()})
            requireView().findViewById<RecyclerView>(R.id.in_store_recyclerView).adapter = in_store_adapter

            online_adapter = MerchantsRecyclerAdapter(Merchant.featured_merchants + Merchant.online_merchants.sortedBy{!it.hasNewRewards()})
            requireView().findViewById<RecyclerView>(R.id.online_recyclerView).adapter = online_adapter

            // Once proximity ordering is done the pulser stops; otherwise the location request
            // starts, the pulser runs, and the in-store list is hidden until the ordering is
            // ready.
            if (Merchant.merchants_arranged_by_proximity) { listener.endLoadingPulser() }
            else
            {
                CaldeFen.mCaldeFen.location_manager.requestLocationForNearbyMerchants()
                listener.startLoadingPulser()

                requireView().findViewById<RecyclerView>(R.id.in_store_recyclerView).visibility = View.INVISIBLE
            }
        }
        else
        {
            in_store_adapter = MerchantsRecyclerAdapter(arrayListOf())
            requireView().findViewById<RecyclerView>(R.id.in_store_recyclerView).adapter = in_store_adapter

            online_adapter = MerchantsRecyclerAdapter(arrayListOf())
            requireView().findViewById<RecyclerView>(R.id.online_recyclerView).adapter = online_adapter
        }

    // Must run after the adapters are assigned, because the selection handlers call
    // notifyDataSetChanged on them.
    randomizeSelectedMerchantList()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SegmentedMerchantsFeedInterface)
        {
            listener = context
        }
        else
        {
            throw ClassCastException(context.toString()
                    + " must implement SegmentedMerchantsFeedInterface.")
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    fun randomizeSelectedMerchantList()
    {
        // The cast throws if no child fragment with that id exists or it is not a
        // SegmentedControlFragment.
        val segmented_control = childFragmentManager.findFragmentById(R.id.segmented_control_fragment) as SegmentedControlFragment

        // A coin flip picks the initial segment, and the underline position and list visibility
        // are set to match it.
        if (Random.nextBoolean())
        {
            selected_index = 0

            segmented_control.setInitialUnderlinePosition(0)
            onLocalSelected()
        }
        else
        {
            selected_index = 1

            segmented_control.setInitialUnderlinePosition(1)
            onOnlineSelected()
        }
    }

    fun reloadMerchants()
    {
        if (Merchant.local_merchants.size > 4)
        {
            // Layout manager state is saved before the adapters are swapped and restored
            // afterwards, so each list keeps its scroll position across the rebuild.
            val in_store_recyclerView_state = requireView().findViewById<RecyclerView>(R.id.in_store_recyclerView).layoutManager?.onSaveInstanceState()
            val online_recyclerView_state = requireView().findViewById<RecyclerView>(R.id.online_recyclerView).layoutManager?.onSaveInstanceState()

            in_store_adapter = MerchantsRecyclerAdapter(Merchant.featured_merchants + Merchant.local_merchants.sortedBy{!it.hasNewRewards()})
            requireView().findViewById<RecyclerView>(R.id.in_store_recyclerView).adapter = in_store_adapter

            online_adapter = MerchantsRecyclerAdapter(Merchant.featured_merchants + Merchant.online_merchants.sortedBy{!it.hasNewRewards()})
            requireView().findViewById<RecyclerView>(R.id.online_recyclerView).adapter = online_adapter

            requireView().findViewById<RecyclerView>(R.id.in_store_recyclerView).layoutManager?.onRestoreInstanceState(in_store_recyclerView_state)
            requireView().findViewById<RecyclerView>(R.id.online_recyclerView).layoutManager?.onRestoreInstanceState(online_recyclerView_state)

            // Visibility is reapplied only once proximity arrangement is done, which is the point
            // at which onLocalSelected can show the in-store list.
            if (Merchant.merchants_arranged_by_proximity)
            {
                if (selected_index == 0) { onLocalSelected() }
                else { onOnlineSelected() }
            }
        }
        else
        {
            in_store_adapter = MerchantsRecyclerAdapter(arrayListOf())
            requireView().findViewById<RecyclerView>(R.id.in_store_recyclerView).adapter = in_store_adapter

            online_adapter = MerchantsRecyclerAdapter(arrayListOf())
            requireView().findViewById<RecyclerView>(R.id.online_recyclerView).adapter = online_adapter
        }
    }

    /**
     * Two segments, matching the indices 0 and 1 handled by onSelected and optionTitle.
     */
    fun optionCount(): Int
    {
        return 2
    }

    fun onSelected(index: Int)
    {
        // Any index is stored, but only 0 and 1 change which list is visible.
        selected_index = index

        when (index)
        {
            0 -> { onLocalSelected()}
            1 -> { onOnlineSelected() }
        }
    }

    private fun onLocalSelected()
    {
        // The in-store list appears only after proximity arrangement; the pulser is ended only if
        // at least one local merchant exists, so an empty local list leaves it running.
        if (Merchant.merchants_arranged_by_proximity)
        {
            requireView().findViewById<RecyclerView>(R.id.in_store_recyclerView).visibility = View.VISIBLE

            if (Merchant.local_merchants.size > 0) { listener.endLoadingPulser() }
        }
        else { requireView().findViewById<RecyclerView>(R.id.in_store_recyclerView).visibility = View.INVISIBLE }

        requireView().findViewById<RecyclerView>(R.id.online_recyclerView).visibility = View.INVISIBLE

        in_store_adapter.notifyDataSetChanged()
    }

    private fun onOnlineSelected()
    {
        // Unlike the local case, the online list is shown regardless of proximity state, and the
        // pulser ends once at least one online merchant exists.
        requireView().findViewById<RecyclerView>(R.id.in_store_recyclerView).visibility = View.INVISIBLE

        requireView().findViewById<RecyclerView>(R.id.online_recyclerView).visibility = View.VISIBLE
        online_adapter.notifyDataSetChanged()
        if (Merchant.online_merchants.size > 0) { listener.endLoadingPulser() }
    }

    /**
     * Titles for each segment index; any index other than 0 or 1 yields "Default".
     */
    fun optionTitle(index: Int): String
    {
        return when (index)
        {
            0 -> "Local"
            1 -> "Online"
            else -> "Default"
        }
    }
}
