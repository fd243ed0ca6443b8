package com.caldefen.android.plyo.controllers.core.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.caldefen.android.plyo.R

/**
 * A search text field with a clear button. Every change of the text is reported to the host
 * activity, which must implement SearchBarInterface; the host also shows and hides the clear
 * button.
 */
class SearchBarFragment : Fragment() {

    private lateinit var listener: SearchBarInterface

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_search_bar, container, false)

        view.findViewById<EditText>(R.id.search_editText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                listener.onSearchBarTextChanged(s.toString())
            }
        })

        // Clearing the text goes through the watcher above, so the host hears about it like any
        // other change.
        view.findViewById<ImageView>(R.id.clear_imageView).setOnClickListener {
            view.findViewById<EditText>(R.id.search_editText).setText("")
        }

        // The clear button stays hidden until there is text to clear.
        view.findViewById<ImageView>(R.id.clear_imageView).visibility = View.GONE

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment sits inside SearchBarMenuFragment, but its context is still the activity.
        if (context is SearchBarInterface) {
            listener = context
        } else {
            throw ClassCastException("$context must implement SearchBarInterface.")
        }
    }

    interface SearchBarInterface {
        fun onSearchBarTextChanged(search_text: String)
    }

}
