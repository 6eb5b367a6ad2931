/*
 * Loads one child's latest location, today's location samples and recent geofence events, then
 * draws them on an osmdroid map with a summary card and an event list. A LaunchedEffect keyed on
 * childId fills five remembered state holders, and composition reads them to pick one of four
 * views: spinner, error text, no-data message or the full map layout. The map's update lambda
 * rebuilds its marker and path overlays from the current state. geofenceEventItem draws each event
 * row, and formatTime turns server timestamps into local display times for the marker, the card
 * and the rows.
 */
package com.lanmelix.familyguard.parent.ui.location

import android.preference.PreferenceManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanmelix.familyguard.parent.BuildConfig
import com.lanmelix.familyguard.parent.R
import com.lanmelix.familyguard.parent.net.ChildLocation
import com.lanmelix.familyguard.parent.net.GeofenceEvent
import com.lanmelix.familyguard.parent.net.ParentApiClient
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Shows the child's last known location on an OpenStreetMap map together with
 * today's path, a summary card and the recent geofence events.
 */
@Composable
fun ChildLocationScreen(childId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered without keys, so recompositions reuse one client for as long as this screen stays
    // in composition.
    val api = remember { ParentApiClient(ctx) }

    val latest = remember { mutableStateOf<ChildLocation?>(null) }
    val history = remember { mutableStateOf<List<ChildLocation>>(emptyList()) }
    val events = remember { mutableStateOf<List<GeofenceEvent>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on childId: a new id cancels the running load and starts a new one, while the old
    // results stay until they are replaced.
    LaunchedEffect(childId) {
        // One runCatching wraps every step, so the first failure skips the requests after it,
        // keeps any values already assigned and shows the error branch.
        runCatching {
            // osmdroid needs its configuration and user agent before a map is created
            Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx))
            Configuration.getInstance().userAgentValue = "es-parent-app/${BuildConfig.VERSION_NAME}"
            // A null data payload leaves latest null, which later selects the no-data message.
            latest.value = api.locations.latest(childId).data
            // LocalDate.toString gives the ISO year-month-day form in the device's zone, and
            // passing it as both bounds limits history to the current local day.
            val today = LocalDate.now(ZoneId.systemDefault()).toString()
            history.value = api.locations.history(childId, today, today).data?.samples ?: emptyList()
            // Requests up to 20 events; a missing payload or item list becomes an empty list,
            // which hides the events section.
            events.value = api.locations.events(childId, 20).data?.items ?: emptyList()
        }.onFailure { error.value = it.message ?: it.toString() }
        // Runs after both a successful load and a caught failure, so the spinner is replaced
        // either way.
        loading.value = false
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            Text(stringResource(R.string.location_title), style = MaterialTheme.typography.titleLarge)
        }
        // The branch order matters: loading wins over error, and error wins over data, so partial
        // results are not shown after a failure.
        if (loading.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (error.value != null) {
            // The branch condition guarantees error.value is non-null here.
            Text(
                stringResource(R.string.error_with_message, error.value!!),
                modifier = Modifier.padding(16.dp),
            )
        } else {
            val loc = latest.value
            // Without a latest fix nothing else is drawn, even if history or events loaded.
            if (loc == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(R.string.location_no_data),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // Map
                Box(
                    Modifier.fillMaxWidth().height(320.dp).padding(horizontal = 12.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // factory builds the MapView once; update runs again whenever the state it
                    // reads changes, which is why it clears the overlays before adding new ones.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { context ->
                            MapView(context).apply {
                                setTileSource(TileSourceFactory.MAPNIK)
                                setMultiTouchControls(true)
                                // Zoom is set only at creation, so later updates keep the user's
                                // zoom but re-center on the latest point.
                                controller.setZoom(16.0)
                            }
                        },
                        update = { mapView ->
                            val p = GeoPoint(loc.latitude, loc.longitude)
                            mapView.controller.setCenter(p)
                            mapView.overlays.clear()
                            val markerTitle = ctx.getString(R.string.location_last_marker_title)
                            mapView.overlays.add(
                                Marker(mapView).apply {
                                    position = p
                                    // The bottom-center anchor places the pin's tip on the
                                    // coordinate.
                                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                                    title = markerTitle
                                    snippet = formatTime(loc.recordedAt)
                                },
                            )
                            if (history.value.size >= 2) {
                                mapView.overlays.add(
                                    Polyline().apply {
                                        // The literal is an ARGB value with full alpha; it is a
                                        // Long in Kotlin and must be converted to the Int that
                                        // Paint expects.
                                        outlinePaint.color = 0xFF3B82F6.toInt()
                                        outlinePaint.strokeWidth = 6f
                                        // Points are joined in the order the server returned the
                                        // samples.
                                        setPoints(history.value.map { GeoPoint(it.latitude, it.longitude) })
                                    },
                                )
                            }
                            mapView.invalidate()
                        },
                    )
                }
                // Info strip
                Card(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            stringResource(R.string.location_last_measurement, formatTime(loc.recordedAt)),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            stringResource(
                                R.string.location_lat_lng,
                                String.format("%.5f", loc.latitude),
                                String.format("%.5f", loc.longitude),
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The accuracy line appears only when accuracy is known; the battery
                        // suffix is added only when batteryLevel is non-null, so the battery level
                        // is never shown without accuracy.
                        loc.accuracy?.let { acc ->
                            Text(
                                stringResource(R.string.location_accuracy, acc.toInt()) +
                                    (loc.batteryLevel?.let { stringResource(R.string.location_battery_suffix, it) }.orEmpty()),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                // Geofence events
                if (events.value.isNotEmpty()) {
                    Text(
                        stringResource(R.string.location_recent_geofence_events),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The list is placed after the map and card in a plain Column and scrolls
                    // within the space left below them.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Rows are keyed by position in the list.
                        items(events.value) { geofenceEventItem(it) }
                    }
                }
            }
        }
    }
}

// One row per event: entered or left, the zone (or the unknown-zone text) and the time.
@Composable
private fun geofenceEventItem(event: GeofenceEvent) {
    // Only the exact value "EXIT" selects the exit text; any other eventType, including lowercase
    // variants, reads as an enter.
    val action = stringResource(
        if (event.eventType == "EXIT") R.string.location_event_exit else R.string.location_event_enter,
    )
    // A null geofence name falls back to the localized unknown-zone text.
    val zone = event.geofenceName ?: stringResource(R.string.location_event_unknown_zone)
    Card(modifier = Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.location_event_format, action, zone, formatTime(event.recordedAt)),
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Instant.parse expects an ISO-8601 instant such as "…T10:15:30Z"; any parse failure returns the
 * raw string unchanged.
 */
private fun formatTime(iso: String): String = runCatching {
    val instant = Instant.parse(iso)
    // Formats as day, short month name in the default locale and 24-hour time, shifted to the
    // device zone, so a UTC time of 10:15 reads as 12:15 on a UTC+2 device.
    val f = DateTimeFormatter.ofPattern("dd MMM HH:mm").withZone(ZoneId.systemDefault())
    f.format(instant)
}.getOrDefault(iso)
