package com.belredor.tempo

/** Finishes the active hire as completed. */
internal class CompleteHireAction(
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * Passes "completed" as the finishing status to finishActiveHire.
     */
    override fun invoke() = activity.finishActiveHire("completed")
}
