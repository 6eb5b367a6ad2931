package com.lanmelix.familyguard.parent.ui.geofences

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanmelix.familyguard.parent.net.Geofence
import com.lanmelix.familyguard.parent.net.ParentApiClient
import kotlinx.coroutines.CoroutineScope

/** Renders one geofence of the list as a full-width card. */
class GeofenceItemContent(
    private val items: List<Geofence>,
    private val scope: CoroutineScope,
    private val client: ParentApiClient,
    private val childId: String,
    private val fencesState: MutableState<List<Geofence>?>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Reads the list captured at construction; an index past its end throws.
        val item = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The card gets the shared fence list and error states, not just this fence.
            GeofenceCardContent(
                scope = scope,
                client = client,
                fence = item,
                childId = childId,
                fencesState = fencesState,
                errorState = errorState,
            )
        }
    }
}
