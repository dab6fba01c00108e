/*
 * Lets dismissing one dialog be passed as a no-argument function value.
 */
package com.belredor.tempo

import android.app.AlertDialog

/** Dismisses the given dialog. */
internal class DismissDialogAction(
    private val dialog: AlertDialog,
) : () -> Unit {
    override fun invoke() = dialog.dismiss()
}
