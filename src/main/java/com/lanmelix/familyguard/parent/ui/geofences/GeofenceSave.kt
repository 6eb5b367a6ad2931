/*
 * Sends one create-geofence request built from the trimmed name, the chosen center point and the
 * radius, then reports the outcome through shared Compose state. A server error code is written to
 * the error state, success calls onSaved, and any other thrown failure stores its message. The
 * saving flag is cleared whichever path is taken.
 */
package com.lanmelix.familyguard.parent.ui.geofences

import androidx.compose.runtime.MutableState
import com.lanmelix.familyguard.parent.net.CreateGeofenceRequest
import com.lanmelix.familyguard.parent.net.ParentApiClient
import kotlinx.coroutines.CancellationException
import org.osmdroid.util.GeoPoint

private class GeofenceSave(
    private val client: ParentApiClient,
    private val childId: String,
    private val point: GeoPoint,
    private val radius: Int,
    private val onSaved: () -> Unit,
    private val nameState: MutableState<String>,
    private val saveErrorState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
) {
    suspend fun save() {
        try {
            val env = client.geofences.create(
                CreateGeofenceRequest(
                    childId = childId,
                    name = nameState.value.trim(),
                    centerLatitude = point.latitude,
                    centerLongitude = point.longitude,
                    radiusMeters = radius,
                )
            )
            if (env.error != null) saveErrorState.value = env.error.code
            else onSaved()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of the cancel showing up as
            // a save error.
            throw e
        } catch (e: Throwable) {
            // Any other thrown failure lands here; a null message becomes "network_error".
            saveErrorState.value = e.message ?: "network_error"
        } finally {
            savingState.value = false
        }
    }
}
