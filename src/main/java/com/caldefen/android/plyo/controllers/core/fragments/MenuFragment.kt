package com.caldefen.android.plyo.controllers.core.fragments

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.caldefen.android.plyo.R

/**
 * The header bar of a screen: a left button, a title and an optional right button. Everything it
 * shows and does comes from the host activity, which must implement MenuInterface.
 */
class MenuFragment : Fragment() {

    private lateinit var listener: MenuInterface

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_menu, container, false)

        view.findViewById<TextView>(R.id.menu_title_textView).text = listener.getMenuTitle()

        view.findViewById<ImageView>(R.id.left_menu_imageView).setImageBitmap(listener.getLeftMenuBitmap())
        view.findViewById<ImageView>(R.id.left_menu_imageView).setOnClickListener {
            listener.onLeftMenuSelected()
        }

        view.findViewById<ImageView>(R.id.right_menu_imageView).setImageBitmap(listener.getRightMenuBitmap())
        view.findViewById<ImageView>(R.id.right_menu_imageView).setOnClickListener {
            listener.onRightMenuSelected()
        }
        // INVISIBLE rather than GONE keeps the title centred between the two buttons. A hidden
        // view gets no taps, so onRightMenuSelected is only reached when the button shows.
        view.findViewById<ImageView>(R.id.right_menu_imageView).visibility =
            if (listener.showRightMenuImageView()) View.VISIBLE else View.INVISIBLE

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onCreateView needs listener, so a host without the interface fails here.
        if (context is MenuInterface) {
            listener = context
        } else {
            throw ClassCastException("$context must implement MenuInterface.")
        }
    }

    interface MenuInterface {
        fun getLeftMenuBitmap(): Bitmap
        fun onLeftMenuSelected()
        fun getRightMenuBitmap(): Bitmap
        fun onRightMenuSelected()
        fun showRightMenuImageView(): Boolean
        fun getMenuTitle(): String
    }

}
