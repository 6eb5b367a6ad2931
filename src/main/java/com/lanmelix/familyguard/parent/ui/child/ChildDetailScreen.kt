/*
 * Shows one child's detail screen: a header with navigation buttons, the child's devices with lock
 * and education-mode toggles, pending extra-time requests to approve or reject, and per-app usage
 * for a chosen period with an info dialog per app. ChildDetailScreen keeps all its state in
 * remembered MutableStates, which two LaunchedEffects fill from ParentApiClient. One loads the
 * child, devices and requests once per childId; the other loads usage for each childId and period
 * pair. The parent's actions run in the screen's coroutine scope through respond and commandFor,
 * and both write failures to actionError. parseUsage turns the usage response map into UsageData
 * rows, which UsageBar and AppInfoDialog render with durations from formatHm.
 */
package com.lanmelix.familyguard.parent.ui.child

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanmelix.familyguard.parent.R
import com.lanmelix.familyguard.parent.net.Child
import com.lanmelix.familyguard.parent.net.CommandRequest
import com.lanmelix.familyguard.parent.net.Device
import com.lanmelix.familyguard.parent.net.ExtraTimeRequest
import com.lanmelix.familyguard.parent.net.ExtraTimeResponse
import com.lanmelix.familyguard.parent.net.ParentApiClient
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Navigation is left to the caller through the on* callbacks; this composable only loads data,
 * sends commands and answers requests for childId.
 */
@Composable
fun ChildDetailScreen(
    childId: String,
    onBack: () -> Unit,
    onOpenLimits: () -> Unit,
    onOpenLocation: () -> Unit,
    onOpenGeofences: () -> Unit,
    onAddDevice: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The client is remembered, so the screen builds it once and does not rebuild it on each
    // recomposition.
    val client = remember { ParentApiClient(ctx) }
    val childState = remember { mutableStateOf<Child?>(null) }
    val devices = remember { mutableStateOf<List<Device>>(emptyList()) }
    val usage = remember { mutableStateOf<UsageData?>(null) }
    val requests = remember { mutableStateOf<List<ExtraTimeRequest>>(emptyList()) }
    // This starts as true, so the spinner shows before the first LaunchedEffect has run.
    val loading = remember { mutableStateOf(true) }
    val usageLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Failures of the usage load and of the parent's actions; shown without hiding the list.
    val usageError = remember { mutableStateOf<String?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    // Changing this value restarts the usage LaunchedEffect, because period.value is one of its
    // keys.
    val period = remember { mutableStateOf(UsagePeriod.DAY) }
    val selectedApp = remember { mutableStateOf<UsageRow?>(null) }

    // The request leaves the local list only once respondRequest returns; a failure keeps it there
    // and shows in actionError.
    fun respond(request: ExtraTimeRequest, decision: String) {
        scope.launch {
            runCatching { client.rules.respondRequest(request.id, ExtraTimeResponse(decision)) }
                .onSuccess { requests.value = requests.value.filterNot { it.id == request.id }; actionError.value = null }
                .onFailure { actionError.value = it.message ?: it.toString() }
        }
    }

    // The three calls run in sequence inside one try. If any of them throws, the later ones are
    // skipped, and values already assigned stay in place. loading is cleared in finally whatever
    // the outcome, so the screen leaves the spinner either way.
    LaunchedEffect(childId) {
        try {
            val children = client.children.list()
            // If no child matches childId, this stays null and the title falls back to "...".
            childState.value = children.data.orEmpty().firstOrNull { it.id == childId }
            devices.value = client.devices.list().data.orEmpty().filter { it.childId == childId }
            // Only requests for this child that still have the status PENDING are kept, so
            // answered ones do not reappear on reload.
            requests.value = client.rules.pendingRequests().data.orEmpty()
                .filter { it.childId == childId && it.status == "PENDING" }
        } catch (e: Throwable) {
            error.value = e.message ?: e.toString()
        } finally {
            loading.value = false
        }
    }

    // When childId or period changes, Compose cancels the running load and starts a new one.
    // usage.value is not cleared first, so the previous data stays visible while the new range
    // loads.
    LaunchedEffect(childId, period.value) {
        usageLoading.value = true
        val today = LocalDate.now()
        // The range runs from daysBack days before today up to today, and both ends are sent as
        // ISO date strings. If daysBack were 0, from and today would be the same day.
        val from = today.minusDays(period.value.daysBack)
        try {
            val res = client.children.usageRange(childId, from.toString(), today.toString())
            // parseUsage returns null for a response of an unexpected shape, and the list then
            // shows the "no usage" text rather than an error.
            usage.value = parseUsage(res.data)
            usageError.value = null
        } catch (e: Throwable) {
            // usage.value keeps its old contents here, but the usageError branch below takes
            // precedence, so stale rows are not shown.
            usageError.value = e.message ?: e.toString()
        } finally {
            usageLoading.value = false
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
            }
            Text(
                text = childState.value?.name ?: "...",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            OutlinedButton(onClick = onOpenLimits) {
                Icon(Icons.Default.Settings, null)
                Text("  " + stringResource(R.string.child_detail_limits))
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(onClick = onOpenLocation, modifier = Modifier.weight(1f)) {
                Icon(Icons.Default.LocationOn, null)
                Text("  " + stringResource(R.string.location_title))
            }
            OutlinedButton(onClick = onOpenGeofences, modifier = Modifier.weight(1f)) {
                Icon(Icons.Default.Place, null)
                Text("  " + stringResource(R.string.geofences_title))
            }
        }

        // The two header rows above are already drawn, so they stay visible under the spinner. The
        // return leaves ChildDetailScreen itself, because Column is inline.
        if (loading.value) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return
        }
        // An error of the first load hides the whole list. The same inline return also skips the
        // dialog.
        if (error.value != null) {
            Text(
                text = stringResource(R.string.error_generic) + ": " + error.value,
                modifier = Modifier.padding(16.dp),
            )
            return
        }

        LazyColumn(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A failed command or request answer appears as the first list item, above the
            // devices, until the next successful action clears it.
            actionError.value?.let { item { Text(stringResource(R.string.error_with_message, it)) } }
            item {
                Text(
                    text = stringResource(R.string.child_detail_devices),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // devices.value holds only this child's devices, so an empty list means none are
            // paired, and the add-device card is offered instead.
            if (devices.value.isEmpty()) {
                item {
                    DeviceEmptyState(onAddDevice = onAddDevice)
                }
            } else {
                items(devices.value) { d ->
                    DeviceCard(
                        device = d,
                        onLock = { commandFor(scope, client, actionError, d.id, "LOCK") },
                        onUnlock = { commandFor(scope, client, actionError, d.id, "UNLOCK") },
                        onEducationOn = { commandFor(scope, client, actionError, d.id, "ENABLE_EDUCATION_MODE") },
                        onEducationOff = { commandFor(scope, client, actionError, d.id, "DISABLE_EDUCATION_MODE") },
                    )
                }
            }

            // The header is omitted when nothing is pending. As respond removes the last answered
            // request, the whole section disappears.
            if (requests.value.isNotEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.child_detail_extra_time_requests),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                items(requests.value) { r ->
                    RequestCard(
                        request = r,
                        onApprove = { respond(r, "APPROVED") },
                        onReject = { respond(r, "REJECTED") },
                    )
                }
            }

            // The total time is appended only after usage has loaded at least once; before that
            // the header shows the bare label.
            item {
                Text(
                    text = stringResource(R.string.child_detail_usage) +
                        (usage.value?.let { ": " + formatHm(it.totalSeconds) } ?: ""),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            item {
                PeriodSelector(period)
            }

            val data = usage.value
            // The branches are checked in order: an error always wins, and the spinner shows only
            // while no data exists yet. During a reload with old data, the old bars stay visible.
            if (usageError.value != null) {
                item { Text(stringResource(R.string.error_with_message, usageError.value!!)) }
            } else if (usageLoading.value && data == null) {
                item {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            } else if (data != null && data.perPackage.isNotEmpty()) {
                // Each bar is scaled against data.totalSeconds, which can come from the server
                // rather than from the sum of the rows.
                items(data.perPackage) { row ->
                    UsageBar(row, data.totalSeconds, onClick = { selectedApp.value = row })
                }
            } else {
                item {
                    Text(text = stringResource(R.string.child_detail_no_usage))
                }
            }
        }
    }

    // Per-app uygulama bilgilendirme dialog'u.
    selectedApp.value?.let { sel ->
        AppInfoDialog(
            row = sel,
            onDismiss = { selectedApp.value = null },
            onOpenStore = {
                runCatching {
                    // runCatching drops any failure to start the activity, such as when no app can
                    // handle the URL. FLAG_ACTIVITY_NEW_TASK lets the start succeed even when ctx
                    // is not an Activity. The dialog stays open afterwards, because selectedApp is
                    // not cleared here.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(sel.storeUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            },
        )
    }
}

/**
 * This is a plain function, not a composable, so it receives the scope, client and error holder
 * from the screen. Each caller in this file leaves payload at null.
 */
private fun commandFor(
    scope: CoroutineScope,
    client: ParentApiClient,
    error: MutableState<String?>,
    deviceId: String,
    type: String,
    payload: Map<String, Any?>? = null,
) {
    // Each call gets a fresh UUID as requestId, so repeated taps are sent as separate commands. A
    // failure is shown through error, and a success clears it. devices.value is not updated here,
    // so the card keeps its current button until the list is loaded again.
    scope.launch {
        runCatching {
            val requestId = UUID.randomUUID().toString()
            client.devices.command(deviceId, requestId, CommandRequest(type, payload))
        }
            .onSuccess { error.value = null }
            .onFailure { error.value = it.message ?: it.toString() }
    }
}

/**
 * Each card shows exactly one lock button and one education button, picked from the device's
 * current flags. The name falls back to the device id when deviceName is null.
 */
@Composable
private fun DeviceCard(
    device: Device,
    onLock: () -> Unit,
    onUnlock: () -> Unit,
    onEducationOn: () -> Unit,
    onEducationOff: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = device.deviceName ?: device.id,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(text = device.status, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (device.isLocked) {
                    Button(onClick = onUnlock) {
                        Icon(Icons.Default.LockOpen, null)
                        Text("  " + stringResource(R.string.quick_actions_unlock))
                    }
                } else {
                    Button(onClick = onLock) {
                        Icon(Icons.Default.Lock, null)
                        Text("  " + stringResource(R.string.quick_actions_lock))
                    }
                }
                if (device.isEducationMode) {
                    OutlinedButton(onClick = onEducationOff) {
                        Text(stringResource(R.string.quick_actions_education_off))
                    }
                } else {
                    OutlinedButton(onClick = onEducationOn) {
                        Text(stringResource(R.string.quick_actions_education))
                    }
                }
            }
        }
    }
}

/**
 * Shown in place of the device cards when the child has no devices, with a single button that
 * calls onAddDevice.
 */
@Composable
private fun DeviceEmptyState(onAddDevice: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = stringResource(R.string.child_detail_no_devices), style = MaterialTheme.typography.bodyMedium)
            Button(onClick = onAddDevice) {
                Text(stringResource(R.string.home_add_device))
            }
        }
    }
}

// The chosen period is the filled button; the others are outlined and switch to theirs.
@Composable
private fun PeriodSelector(period: MutableState<UsagePeriod>) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        UsagePeriod.values().forEach { p ->
            val label: @Composable () -> Unit = { Text(stringResource(p.labelRes)) }
            // Tapping the already chosen button writes an equal enum value, which does not change
            // the state, so the usage load is not restarted.
            if (p == period.value) Button(onClick = { period.value = p }) { label() }
            else OutlinedButton(onClick = { period.value = p }) { label() }
        }
    }
}

/**
 * Approve and reject are passed in as callbacks; this card only renders the request.
 */
@Composable
private fun RequestCard(
    request: ExtraTimeRequest,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The title falls back from appName to packageName, and then to "?" when both are
            // null.
            Text(text = request.appName ?: request.packageName ?: "?", style = MaterialTheme.typography.titleSmall)
            // When requestedMinutes is null, 15 is displayed, with "dk" as the minute unit.
            Text(
                text = "+" + (request.requestedMinutes ?: 15) + " dk · " + request.requestedAt,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(onClick = onApprove) {
                    Text(stringResource(R.string.request_approve))
                }
                TextButton(onClick = onReject) {
                    Text(stringResource(R.string.request_reject))
                }
            }
        }
    }
}

/**
 * The whole row, text and bar alike, is clickable and opens the app info dialog through onClick.
 */
@Composable
private fun UsageBar(row: UsageRow, totalSeconds: Long, onClick: () -> Unit) {
    // The bar width is this row's share of the total, e.g. 900 of 3600 seconds gives 0.25. The
    // value is clamped to 0..1, so a row above the total fills the bar without overflowing it. A
    // zero total leaves every bar empty.
    val pct = (if (totalSeconds > 0) row.totalSeconds.toFloat() / totalSeconds else 0f).coerceIn(0f, 1f)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = row.emoji, modifier = Modifier.padding(end = 8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = row.displayName, maxLines = 1)
                Text(
                    text = row.categoryLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            Text(
                text = formatHm(row.totalSeconds),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The outer box is the full-width track, and the inner box fills the pct share of it from
        // the start edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .background(Color(0xFFE2E8F0), RoundedCornerShape(3.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(pct)
                    .height(6.dp)
                    .background(Color(0xFF06B6D4), RoundedCornerShape(3.dp)),
            )
        }
    }
}

/**
 * The confirm button opens the store and the dismiss button closes; the minimum-age line appears
 * only when minAge is known.
 */
@Composable
private fun AppInfoDialog(
    row: UsageRow,
    onDismiss: () -> Unit,
    onOpenStore: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onOpenStore) {
                Text(stringResource(R.string.app_info_store))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.app_info_close))
            }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = row.emoji, modifier = Modifier.padding(end = 8.dp))
                Text(text = row.displayName)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(text = row.categoryLabel, style = MaterialTheme.typography.labelLarge)
                Text(text = row.description)
                row.minAge?.let { age ->
                    Text(
                        text = stringResource(R.string.app_info_min_age) + ": " +
                            stringResource(R.string.app_info_min_age_value, age),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    text = stringResource(R.string.app_info_used) + ": " + formatHm(row.totalSeconds),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = row.packageName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

// Hours as "s" (saat) and minutes as "d" (dakika), e.g. "1s 5d" or "42d".
private fun formatHm(seconds: Long): String {
    // Integer division drops leftover seconds at each step. For example, 7259 seconds gives 120
    // minutes, so 2 hours and 0 minutes, or "2s 0d". Anything under 60 seconds gives "0d".
    val totalMinutes = seconds / 60
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return (if (hours > 0L) "${hours}s " else "") + "${minutes}d"
}

/**
 * The expected shape is data.totals.perPackage, a list of maps. If data is null, or totals or
 * perPackage is missing or of another type, the result is null rather than an empty UsageData.
 */
internal fun parseUsage(data: Map<String, Any?>?): UsageData? {
    if (data == null) return null
    val totals = data["totals"] as? Map<*, *> ?: return null
    val perPkg = totals["perPackage"] as? List<*> ?: return null
    val rows = perPkg.mapNotNull { item ->
        val m = item as? Map<*, *> ?: return@mapNotNull null
        val pkg = m["packageName"] as? String ?: return@mapNotNull null
        val info = m["info"] as? Map<*, *>
        // Values read as Number, so whole or fractional JSON numbers are accepted; a fractional
        // totalSeconds is truncated by toLong. Without info, the name falls back to appName and
        // then to the package name, and the store URL is built from the package name.
        UsageRow(
            packageName = pkg,
            displayName = (info?.get("name") as? String) ?: (m["appName"] as? String) ?: pkg,
            totalSeconds = (m["totalSeconds"] as? Number)?.toLong() ?: 0L,
            categoryLabel = (info?.get("categoryLabel") as? String) ?: "",
            emoji = (info?.get("emoji") as? String) ?: "📱",
            description = (info?.get("description") as? String) ?: "",
            minAge = (info?.get("minAge") as? Number)?.toInt(),
            storeUrl = (info?.get("storeUrl") as? String) ?: "https://play.google.com/store/apps/details?id=$pkg",
        )
    }.sortedByDescending { it.totalSeconds }
    // The server's total is preferred when it is a number. Otherwise rows of 300 and 100 seconds
    // give a total of 400.
    val total = (totals["totalSeconds"] as? Number)?.toLong() ?: rows.sumOf { it.totalSeconds }
    return UsageData(perPackage = rows, totalSeconds = total)
}
