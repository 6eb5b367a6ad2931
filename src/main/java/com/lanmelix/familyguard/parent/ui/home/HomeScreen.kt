/*
 * Renders the parent's home screen as a list of child cards, each showing that child's devices
 * with lock and education-mode buttons, plus links to location and geofences. HomeScreen keeps the
 * API client and all screen state in remembered Compose state. A one-shot effect fills the
 * children and devices lists, and a when block picks a spinner, an error, empty text or the list
 * from that state. Device buttons call command, which launches a request in the screen's coroutine
 * scope and writes the outcome into the shared commandError shown under the header.
 */
package com.lanmelix.familyguard.parent.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.lanmelix.familyguard.parent.R
import com.lanmelix.familyguard.parent.net.Child
import com.lanmelix.familyguard.parent.net.CommandRequest
import com.lanmelix.familyguard.parent.net.Device
import com.lanmelix.familyguard.parent.net.ParentApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Navigation is left to the caller: the per-child lambdas receive the id of the card that was
 * tapped, while onAddDevice takes no id because its button sits in the header.
 */
@Composable
fun HomeScreen(
    onChildClick: (childId: String) -> Unit,
    onAddDevice: () -> Unit,
    onOpenLocation: (childId: String) -> Unit,
    onOpenGeofences: (childId: String) -> Unit,
) {
    val context = LocalContext.current
    // This scope is tied to the composition, so command coroutines launched from it are cancelled
    // when HomeScreen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps one client across recompositions; without it a new ParentApiClient would be
    // built every time the screen recomposes.
    val client = remember { ParentApiClient(context) }
    val children = remember { mutableStateOf<List<Child>>(emptyList()) }
    val devices = remember { mutableStateOf<List<Device>>(emptyList()) }
    // Starts true so the first frame shows the spinner before the effect has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // A failed device command, shown above the list without hiding it.
    val commandError = remember { mutableStateOf<String?>(null) }

    // Load children and devices once; both lists are only shown if both requests succeed.
    LaunchedEffect(Unit) {
        // The requests run one after another, so devices are fetched only once children have
        // returned. Both assignments come after both calls, so if either call throws, neither list
        // changes. orEmpty turns a null data field into an empty list.
        runCatching {
            val childList = client.children.list().data.orEmpty()
            val deviceList = client.devices.list().data.orEmpty()
            children.value = childList
            devices.value = deviceList
        }.onFailure { error.value = it.message ?: it.toString() }
        // Runs after both success and failure, so the when below always moves past the spinner
        // once loading ends.
        loading.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.home_children),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            OutlinedButton(onClick = onAddDevice) { Text(stringResource(R.string.home_add_device)) }
        }
        // This sits outside the when, so a command error shows whether the spinner, the load error
        // or the list is currently displayed.
        commandError.value?.let { Text(stringResource(R.string.error_with_message, it)) }

        when {
            // Branch order matters. A failed load leaves children empty, but the error branch is
            // checked before the empty branch, so the message is shown instead of the empty text.
            loading.value -> CircularProgressIndicator()
            error.value != null -> Text(
                "${stringResource(R.string.error_generic)}: ${error.value}",
            )
            // Only children are checked here, so a child with no devices still gets a card,
            // showing the no-devices text.
            children.value.isEmpty() -> Text(stringResource(R.string.home_empty))
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Devices are matched to children by childId on every composition of an item. A
                // device whose childId matches no listed child is never shown.
                items(children.value) { child ->
                    val childDevices = devices.value.filter { it.childId == child.id }
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onChildClick(child.id) },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = child.name,
                                    style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier.weight(1f),
                                )
                                Text(
                                    text = "›",
                                    color = MaterialTheme.colorScheme.outline,
                                    style = MaterialTheme.typography.titleLarge,
                                )
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            if (childDevices.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.child_detail_no_devices),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            } else {
                                // Each device gets its own QuickActions row, so a child with two
                                // devices shows two pairs of buttons. The label falls back to the
                                // device id when deviceName is null.
                                childDevices.forEach { device ->
                                    Text(
                                        text = "${device.deviceName ?: device.id} · ${device.status}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    QuickActions(
                                        onLock = { command(scope, client, commandError, device.id, "LOCK_DEVICE") },
                                        onEducationMode = {
                                            command(scope, client, commandError, device.id, "ENABLE_EDUCATION_MODE")
                                        },
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                OutlinedButton(
                                    onClick = { onOpenLocation(child.id) },
                                    modifier = Modifier.weight(1f),
                                ) { Text(stringResource(R.string.child_detail_open_location)) }
                                OutlinedButton(
                                    onClick = { onOpenGeofences(child.id) },
                                    modifier = Modifier.weight(1f),
                                ) { Text(stringResource(R.string.child_detail_open_geofences)) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stateless: it only forwards the two clicks to the lambdas its caller supplies.
 */
@Composable
private fun QuickActions(
    onLock: () -> Unit,
    onEducationMode: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(onClick = onLock) { Text(stringResource(R.string.quick_actions_lock)) }
        Button(onClick = onEducationMode) { Text(stringResource(R.string.quick_actions_education)) }
    }
}

// Fire-and-forget device command; a failure is shown through error, and a success clears it.
private fun command(
    scope: CoroutineScope,
    client: ParentApiClient,
    error: MutableState<String?>,
    deviceId: String,
    type: String,
) {
    // Each click launches a separate coroutine, so commands can finish in any order, and
    // commandError reflects whichever finished last. For example, a failed lock followed by a
    // successful education-mode command clears the lock error.
    scope.launch {
        runCatching {
            client.devices.command(
                deviceId,
                UUID.randomUUID().toString(),
                CommandRequest(type),
            )
        }
            .onSuccess { error.value = null }
            .onFailure { error.value = it.message ?: it.toString() }
    }
}
