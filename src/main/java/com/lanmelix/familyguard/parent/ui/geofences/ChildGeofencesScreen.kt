/*
 * Lists one child's geofences, deletes them, and opens an editor that creates new ones through
 * ParentApiClient. The screen holds the list, loading, error and editor-visibility state, and
 * reload refills the list on entry, after a delete and after the editor reports a save. The editor
 * seeds its center from the child's latest location and lets a map tap move it. On each state
 * change it redraws a marker and circle outline, and it posts a create request only when name,
 * center and radius pass its checks. circleAround turns center and radius into the ring of map
 * points.
 */
package com.lanmelix.familyguard.parent.ui.geofences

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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanmelix.familyguard.parent.BuildConfig
import com.lanmelix.familyguard.parent.R
import com.lanmelix.familyguard.parent.net.ChildLocation
import com.lanmelix.familyguard.parent.net.CreateGeofenceRequest
import com.lanmelix.familyguard.parent.net.Geofence
import com.lanmelix.familyguard.parent.net.ParentApiClient
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

/**
 * Parent-set geofences for one child.
 *
 * Editor is a minimal OSMDroid map: tap to drop the center, type a name + a
 * radius (50–20000 m), Save.
 */
@Composable
fun ChildGeofencesScreen(
    childId: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so one client lives across recompositions of this screen; GeofenceEditor builds
    // its own separate instance.
    val client = remember { ParentApiClient(context) }
    val scope = rememberCoroutineScope()
    val fences = remember { mutableStateOf<List<Geofence>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val showEditor = remember { mutableStateOf(false) }

    // Keyed on childId, so it runs on entry and again if childId changes. loading is cleared after
    // the first reload whether or not it failed, because reload catches its own errors.
    LaunchedEffect(childId) {
        reload(client, childId, fences, error)
        loading.value = false
    }

    Scaffold(
        floatingActionButton = {
            if (!showEditor.value) {
                ExtendedFloatingActionButton(
                    onClick = { showEditor.value = true },
                ) {
                    Text(stringResource(R.string.geofences_new))
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { Text("←") }
                Text(stringResource(R.string.geofences_title), style = MaterialTheme.typography.titleLarge)
            }

            // The early return leaves only the header row drawn while the first fetch is pending.
            if (loading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                return@Column
            }
            // The error line shows above both the editor and the list, and stays until a later
            // reload succeeds or a new failure replaces it.
            error.value?.let {
                Text(
                    stringResource(R.string.error_with_message, it),
                    modifier = Modifier.padding(16.dp),
                )
            }

            // The editor replaces the list instead of sitting beside it. onSaved hides it first,
            // then refreshes in this screen's scope so the new fence appears.
            if (showEditor.value) {
                GeofenceEditor(
                    childId = childId,
                    onCancel = { showEditor.value = false },
                    onSaved = {
                        showEditor.value = false
                        scope.launch { reload(client, childId, fences, error) }
                    },
                )
            } else if (fences.value.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(R.string.geofences_empty),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(fences.value) { fence ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(fence.name, style = MaterialTheme.typography.titleMedium)
                                // Coordinates are formatted with the default locale, so the
                                // decimal separator can be a comma on some devices.
                                Text(
                                    "R=${fence.radiusMeters} m · ${"%.5f".format(fence.centerLatitude)}, ${"%.5f".format(fence.centerLongitude)}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                OutlinedButton(onClick = {
                                    scope.launch {
                                        // A failed delete keeps the current list and only sets the
                                        // error. A success refetches the whole list instead of
                                        // removing the item locally.
                                        runCatching { client.geofences.delete(fence.id) }
                                            .onFailure { error.value = it.message ?: it.toString() }
                                            .onSuccess { reload(client, childId, fences, error) }
                                    }
                                }) {
                                    Text("Sil")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Writes straight into the caller's state holders, so every call site shares the same list and
 * error.
 */
private suspend fun reload(
    client: ParentApiClient,
    childId: String,
    fences: MutableState<List<Geofence>>,
    error: MutableState<String?>,
) {
    // Null data is shown as an empty list. On failure the previous list stays and only the error
    // is set; a success clears it.
    runCatching { fences.value = client.geofences.list(childId).data ?: emptyList() }
        .onSuccess { error.value = null }
        .onFailure { error.value = it.message ?: it.toString() }
}

/**
 * Collects a name, radius and center, shows them on an osmdroid map, and calls onSaved only after
 * the server accepts the create request.
 */
@Composable
private fun GeofenceEditor(
    childId: String,
    onCancel: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val client = remember { ParentApiClient(context) }
    val scope = rememberCoroutineScope()

    val name = remember { mutableStateOf("") }
    // Kept as text so the field can be empty mid-edit. The map falls back to the same 200 when the
    // text does not parse.
    val radius = remember { mutableStateOf("200") }
    val center = remember { mutableStateOf<GeoPoint?>(null) }
    val seed = remember { mutableStateOf<ChildLocation?>(null) }
    val seedLoaded = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Seed the center from the child's latest known position.
    LaunchedEffect(childId) {
        // osmdroid reads its settings from the default shared preferences, and the user agent is
        // sent with tile requests.
        Configuration.getInstance().load(
            context,
            PreferenceManager.getDefaultSharedPreferences(context),
        )
        Configuration.getInstance().userAgentValue = "es-parent-app/${BuildConfig.VERSION_NAME}"
        // Any failure fetching the latest location is swallowed. The map then falls back to its
        // fixed default point, and the user can still tap to place the center.
        runCatching {
            val data = client.locations.latest(childId).data
            seed.value = data
            // If the snapshot lands before the user taps anywhere, drop the center
            // marker there as a sane default.
            if (data != null && center.value == null) {
                center.value = GeoPoint(data.latitude, data.longitude)
            }
        }
        seedLoaded.value = true
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.geofences_editor_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            stringResource(R.string.geofences_editor_hint),
            style = MaterialTheme.typography.bodySmall,
        )

        Box(modifier = Modifier.fillMaxWidth().height(280.dp), contentAlignment = Alignment.TopStart) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    MapView(ctx).apply {
                        // The factory runs once per view, so tile source, zoom and the tap overlay
                        // are set up a single time.
                        setTileSource(TileSourceFactory.MAPNIK)
                        setMultiTouchControls(true)
                        controller.setZoom(15.0)
                        // A tap on the map moves the fence center there.
                        val tapHandler = object : MapEventsReceiver {
                            // Returning true consumes the tap. Writing center.value triggers
                            // recomposition and so the update block below redraws.
                            override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                                if (p != null) center.value = p
                                return true
                            }

                            override fun longPressHelper(p: GeoPoint?): Boolean = false
                        }
                        // Inserted at index 0 so the update block can strip every overlay above it
                        // without losing tap handling.
                        overlays.add(
                            0,
                            MapEventsOverlay(tapHandler),
                        )
                    }
                },
                update = { map ->
                    val initial = center.value ?: run {
                        // Fallback order is tapped or seeded center, then the seed location, then
                        // a fixed point. The map is recentered on this value on every update, so
                        // manual panning is undone at the next state change.
                        seed.value?.let { GeoPoint(it.latitude, it.longitude) } ?: GeoPoint(39.0, 35.0)
                    }
                    map.controller.setCenter(initial)
                    // Remove old center marker/circle overlays (keep the events overlay at idx 0).
                    while (map.overlays.size > 1) map.overlays.removeAt(map.overlays.size - 1)
                    center.value?.let { gp ->
                        map.overlays.add(Marker(map).apply {
                            position = gp
                            // Anchored at its bottom so the pin's tip sits on the chosen point.
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                            title = context.getString(R.string.geofences_editor_center_marker)
                        })
                        // The radius field holds at most five digits, so the text parses whenever
                        // it is non-empty. The circle is drawn even for values the save check
                        // rejects, such as 10 or 99999.
                        val rM = radius.value.toIntOrNull() ?: 200
                        map.overlays.add(
                            Polygon(map).apply {
                                // ARGB values: the fill uses alpha 0x55 and the outline is the
                                // same color fully opaque. The outline literal is a Long, hence
                                // toInt.
                                fillPaint.color = 0x553B82F6
                                outlinePaint.color = 0xFF3B82F6.toInt()
                                outlinePaint.strokeWidth = 4f
                                points = circleAround(gp, rM)
                            },
                        )
                    }
                    map.invalidate()
                },
            )
        }

        // Capped at 80 characters while typing; the request caps it again.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(80) },
            label = { Text(stringResource(R.string.geofences_editor_name_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Non-digits are dropped and the text is cut to five characters, so pasting "1,500 m"
        // leaves "1500".
        OutlinedTextField(
            value = radius.value,
            onValueChange = { radius.value = it.filter { c -> c.isDigit() }.take(5) },
            label = { Text(stringResource(R.string.geofences_editor_radius_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        error.value?.let { Text(stringResource(R.string.error_with_message, it), style = MaterialTheme.typography.bodySmall) }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The radius must parse into 50..20000: "49" and "20001" disable Save, "50" and
            // "20000" enable it, and an empty field counts as 0. The flag is also false while a
            // save is in flight, which blocks double submits.
            val canSave = !saving.value && center.value != null && name.value.isNotBlank() && (radius.value.toIntOrNull() ?: 0).let { it in 50..20_000 }
            Button(onClick = {
                val center = center.value ?: return@Button
                val rM = radius.value.toIntOrNull() ?: return@Button
                saving.value = true
                error.value = null
                scope.launch {
                    // onSaved runs only when create returns without throwing; any exception
                    // becomes the editor's error line instead.
                    runCatching {
                        client.geofences.create(
                            CreateGeofenceRequest(
                                childId = childId,
                                name = name.value.take(80),
                                centerLatitude = center.latitude,
                                centerLongitude = center.longitude,
                                radiusMeters = rM,
                            ),
                        )
                    }
                        .onSuccess { onSaved() }
                        .onFailure { error.value = it.message ?: it.toString() }
                    // Cleared after either outcome so a failed save can be retried.
                    saving.value = false
                }
            }, enabled = canSave) {
                // The label switches while the request is pending.
                Text(if (saving.value) stringResource(R.string.geofences_editor_saving) else stringResource(R.string.geofences_editor_save))
            }
            OutlinedButton(onClick = onCancel) {
                Text("Vazgeç")
            }
        }
    }
}

/**
 * 32-gon approximation of a geographic circle.
 */
private fun circleAround(center: GeoPoint, meters: Int): List<GeoPoint> {
    // The loop runs k = 0..n, giving n + 1 = 33 points; the last equals the first, so the ring
    // closes.
    val n = 32
    val earthRadiusM = 6_371_000.0
    val latRad = Math.toRadians(center.latitude)
    // Despite their names, latDeg and lonDeg are angular offsets in radians, converted to degrees
    // per point below. For 200 m, latDeg is 200 / 6371000 ≈ 3.14e-5 rad ≈ 0.0018°.
    val latDeg = meters / earthRadiusM
    // Dividing by cos(latitude) widens the longitude offset away from the equator: at latitude 60
    // it is twice the latitude offset. Near the poles cos approaches zero, so the offset grows
    // without bound.
    val lonDeg = meters / (earthRadiusM * cos(latRad))
    val out = ArrayList<GeoPoint>(n + 1)
    for (k in 0..n) {
        // Angle 0 gives the east point (lon + offset, lat unchanged); k = 8 gives π/2, the north
        // point (lat + offset).
        val angle = (2.0 * Math.PI * k) / n
        val pLat = center.latitude + Math.toDegrees(latDeg * sin(angle))
        val pLon = center.longitude + Math.toDegrees(lonDeg * cos(angle))
        out += GeoPoint(pLat, pLon)
    }
    return out
}
