package com.caldefen.android.plyo

import android.app.AlertDialog
import android.view.View

/**
 * Base for helpers that build an AlertDialog around their own view. A subclass supplies the view
 * and a builder that already holds it; settings such as the cancel listener go onto the builder,
 * so they must be made before create().
 */
abstract class BaseDialogHelper {

    abstract val dialogView: View
    abstract val builder: AlertDialog.Builder

    /**
     * func runs when the dialog is cancelled (back button or a tap outside), not when it is
     * dismissed in code.
     */
    fun onCancelListener(func: () -> Unit) {
        builder.setOnCancelListener {
            func()
        }
    }

    fun create(): AlertDialog {
        return builder.create()
    }

}
