package com.belredor.tempo

import com.google.android.gms.location.LocationSettingsResponse

/** Runs [onReady] once the location settings check succeeds. */
internal class LocationSettingsReadyCallback(
    private val onReady: () -> Unit,
) : (LocationSettingsResponse) -> Unit {
    /**
     * The response itself is ignored. Only reaching success matters.
     */
    override fun invoke(response: LocationSettingsResponse) = onReady()
}
