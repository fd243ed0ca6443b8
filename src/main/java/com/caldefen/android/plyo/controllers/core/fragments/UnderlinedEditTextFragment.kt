/*
 * Wraps one EditText with an underline tint and a validation icon; the hosting activity supplies
 * its placeholder, password masking and validation rule through UnderlinedEditTextInterface.
 * onAttach must run before onCreateView, because onCreateView asks the listener for the hint and
 * masking. Each text change also asks the listener for the validation type. Each keystroke runs
 * one validator, which writes isValid and shows or hides the icon. The focus listener then reads
 * isValid to decide whether to return the underline to its start colour.
 */
package com.caldefen.android.plyo.controllers.core.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.caldefen.android.plyo.R
import com.caldefen.android.plyo.validateEmail
import com.caldefen.android.plyo.validatePassword

open class UnderlinedEditTextFragment : Fragment() {

    /**
     * Assigned in onAttach, which the fragment lifecycle runs before onCreateView reads it.
     */
    private lateinit var listener: UnderlinedEditTextInterface
    /**
     * Written only by setIsValid and setIsNotValid. It starts false, so the icon stays hidden and
     * the underline keeps its start colour until a validator first passes.
     */
    var isValid = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_underlined_edittext, container, false)

        // Context.getColor(int) needs API 23, so on older devices the underline keeps its default
        // tint and only validation runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.findViewById<EditText>(R.id.underlined_editText).onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {

                    if (v is EditText) {
                        if (hasFocus) {
                            // Gaining focus always turns the underline blue, whatever isValid
                            // holds.
                            v.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.colorPlyoBlue))
                        }
                        else {

                            // If the entered element is valid, do not change the color of the underbar.
                            if (!isValid) {
                                v.backgroundTintList = underlineColorStartList()
                            }

                        }
                    }

                }
            }

            // Applies the start colour once at creation, since the focus listener only fires when
            // focus changes.
            view.findViewById<EditText>(R.id.underlined_editText).backgroundTintList = underlineColorStartList()

        }

        view.findViewById<EditText>(R.id.underlined_editText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // A validation type string that matches no branch runs nothing, so isValid and the
            // icon keep their last state. For example, "Email" checks the whole current text with
            // validateEmail.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Validate
                when (listener.getValidationType(this@UnderlinedEditTextFragment)) {
                    "Not Empty" -> validateNotEmpty()
                    "Email" -> validateEmail()
                    "Password" -> validatePassword()
                    "Confirm Password" -> validateConfirmPassword()
                }
            }
        })

        view.findViewById<EditText>(R.id.underlined_editText).hint = listener.getPlaceholder(this)

        if (listener.isPassword(this)) {
            view.findViewById<EditText>(R.id.underlined_editText).transformationMethod = PasswordTransformationMethod()
        }

        // Hidden at creation to match the initial isValid of false.
        view.findViewById<ImageView>(R.id.validation_imageView).visibility = View.GONE

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is UnderlinedEditTextInterface) {
            listener = context
        } else {
            // Fails at attach time rather than later, when the lateinit listener is first read.
            throw ClassCastException("$context must implement UnderlinedEditTextInterface.")
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Each call passes the fragment instance, so one host activity can serve several fields, such
     * as a password and its confirmation, and tell them apart.
     */
    interface UnderlinedEditTextInterface {
        fun isPassword(fragment: UnderlinedEditTextFragment): Boolean
        fun getPlaceholder(fragment: UnderlinedEditTextFragment): String
        fun getValidationType(fragment: UnderlinedEditTextFragment): String
        fun getPassword(): String?
    }

    private fun validateNotEmpty() {
        if (view?.findViewById<EditText>(R.id.underlined_editText)?.text.toString().count() > 0) {
            setIsValid()
        }
        else {
            setIsNotValid()
        }
    }

    private fun validateEmail() {
        if (validateEmail(view?.findViewById<EditText>(R.id.underlined_editText)?.text.toString())) {
            setIsValid()
        }
        else {
            setIsNotValid()
        }
    }

    private fun validatePassword() {
        if (validatePassword(view?.findViewById<EditText>(R.id.underlined_editText)?.text.toString())) {
            setIsValid()
        }
        else {
            setIsNotValid()
        }
    }

    /**
     * Compares this field's text with the host's current password. "abc" against "abc" passes, and
     * "abc" against a null password fails.
     */
    private fun validateConfirmPassword() {
        val password = listener.getPassword()

        if (password == null) {
            setIsNotValid()
            return
        }

        if (password == view?.findViewById<EditText>(R.id.underlined_editText)?.text.toString()) {
            setIsValid()
        }
        else {
            setIsNotValid()
        }
    }

    private fun setIsValid() {
        isValid = true
        view?.findViewById<ImageView>(R.id.validation_imageView)?.visibility = View.VISIBLE
    }

    private fun setIsNotValid() {
        isValid = false
        view?.findViewById<ImageView>(R.id.validation_imageView)?.visibility = View.GONE
    }

    /**
     * Open so subclasses can change the colour of an unfocused field that is not yet valid; it is
     * used at creation and when focus leaves an invalid field.
     */
    open fun underlineColorStartList(): ColorStateList {
        return ColorStateList.valueOf(requireContext().getColor(R.color.colorPlyoBorderGrey))
    }

}
