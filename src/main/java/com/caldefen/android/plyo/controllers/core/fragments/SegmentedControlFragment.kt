package com.caldefen.android.plyo.controllers.core.fragments

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.caldefen.android.plyo.R

/**
 * A row of equally wide options with an underline beneath the selected one. The options come from
 * the host activity, which must implement SegmentedControlInterface, even when this fragment is
 * the child of another fragment.
 */
class SegmentedControlFragment : Fragment() {

    private lateinit var listener: SegmentedControlInterface
    private var selected_index = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_segmented_control, container, false)
        val options = view.findViewById<LinearLayout>(R.id.segmented_options_linearLayout)

        // Option titles and selections share the same index, starting at 0.
        for (index in 0 until listener.optionCount()) {
            val option = TextView(requireContext())
            option.text = listener.optionTitle(index)
            option.gravity = Gravity.CENTER
            option.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            option.setOnClickListener {
                selected_index = index
                moveUnderline(true)
                listener.onSelected(index)
            }
            options.addView(option)
        }

        // The underline takes one share of a row split into as many shares as there are
        // options, so it is exactly as wide as one option.
        view.findViewById<LinearLayout>(R.id.segmented_underline_linearLayout).weightSum = listener.optionCount().toFloat()

        // Its width is only known after layout, so the underline is placed again whenever the
        // width changes.
        view.findViewById<View>(R.id.segmented_underline_view).addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) {
                moveUnderline(false)
            }
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onCreateView needs listener, so a host without the interface fails here.
        if (context is SegmentedControlInterface) {
            listener = context
        } else {
            throw ClassCastException("$context must implement SegmentedControlInterface.")
        }
    }

    /**
     * Places the underline under the option at index without animating and without calling
     * onSelected; the caller shows the matching content itself.
     */
    fun setInitialUnderlinePosition(index: Int) {
        selected_index = index
        moveUnderline(false)
    }

    private fun moveUnderline(animated: Boolean) {
        val underline = view?.findViewById<View>(R.id.segmented_underline_view) ?: return
        // Before the first layout the width is 0. The layout listener places the underline then.
        if (underline.width == 0) {
            return
        }

        val position = (underline.width * selected_index).toFloat()
        underline.animate().cancel()
        if (animated) {
            underline.animate().translationX(position).setDuration(200).start()
        } else {
            underline.translationX = position
        }
    }

    interface SegmentedControlInterface {
        fun optionCount(): Int
        fun optionTitle(index: Int): String
        fun onSelected(index: Int)
    }

}
