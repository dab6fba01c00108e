package com.belredor.tempo

/** Finishes the active hire as cancelled. */
internal class CancelHireAction(
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * Passes "cancelled" as the finishing status to finishActiveHire.
     */
    override fun invoke() = activity.finishActiveHire("cancelled")
}
