package com.caldefen.android.plyo.controllers.core.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.caldefen.android.plyo.R

/**
 * The header of a search screen: a back arrow and, beside it, the SearchBarFragment. The host
 * activity must implement SearchBarMenuInterface (and SearchBarInterface for the bar itself).
 * The host moves the bar over the arrow while text is entered, so both stay direct children of
 * search_bar_menu_constraintLayout.
 */
class SearchBarMenuFragment : Fragment() {

    private lateinit var listener: SearchBarMenuInterface

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment. It holds the SearchBarFragment as a child.
        val view = inflater.inflate(R.layout.fragment_search_bar_menu, container, false)

        view.findViewById<ImageView>(R.id.search_bar_back_imageview).setOnClickListener {
            listener.onBackSelected()
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host does not implement the interface.
        if (context is SearchBarMenuInterface) {
            listener = context
        } else {
            throw ClassCastException("$context must implement SearchBarMenuInterface.")
        }
    }

    interface SearchBarMenuInterface {
        fun onBackSelected()
    }

}
