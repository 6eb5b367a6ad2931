/*
 * Shows a child's per-app usage rules and lets the parent add, edit, delete and extend them
 * through a ParentApiClient. ChildLimitsScreen loads the list once per childId and renders each
 * rule as a RuleCard. Three modal dialogs are driven by its own state: the editor, a delete
 * confirmation and an extra-time grant. Each dialog's confirm closes it at once and launches a
 * coroutine that calls the API, reloads the list on success and stores the message in error on
 * failure. The card and dialog composables make no API calls and only report choices back through
 * callbacks.
 */
package com.lanmelix.familyguard.parent.ui.limits

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanmelix.familyguard.parent.R
import com.lanmelix.familyguard.parent.net.AppRule
import com.lanmelix.familyguard.parent.net.AppRuleUpsert
import com.lanmelix.familyguard.parent.net.ExtraTimeGrant
import com.lanmelix.familyguard.parent.net.ParentApiClient
import kotlinx.coroutines.launch

@Composable
fun ChildLimitsScreen(childId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept across recompositions, so every call on this screen goes through one client built from
    // the current context.
    val client = remember { ParentApiClient(ctx) }
    var rules by remember { mutableStateOf<List<AppRule>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null means the editor updates this rule; null while showEditor is true means the editor
    // creates a new one.
    var editingRule by remember { mutableStateOf<AppRule?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    // pendingDelete and extraTimeTarget each open their dialog while non-null, and closing the
    // dialog sets them back to null.
    var pendingDelete by remember { mutableStateOf<AppRule?>(null) }
    var extraTimeTarget by remember { mutableStateOf<AppRule?>(null) }

    // A null data payload counts as no rules. Failures are stored in error instead of thrown, so
    // callers never see an exception from here, and a successful reload clears an earlier error.
    suspend fun reload() {
        try {
            rules = client.rules.list(childId).data ?: emptyList()
            error = null
        } catch (ex: Throwable) { error = ex.message ?: ex.toString() }
    }

    // Keyed on childId, so a new child reruns the load. Loading turns false after the first
    // reload, whether it succeeded or failed. Later reloads started by the dialogs never set
    // loading back to true, so the list stays visible while they run.
    LaunchedEffect(childId) { reload(); loading = false }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) }
            Text(stringResource(R.string.child_detail_limits), modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge)
            // Clearing editingRule first makes the editor create a new rule instead of updating
            // the rule edited last.
            OutlinedButton(onClick = { editingRule = null; showEditor = true }) {
                Icon(Icons.Default.Add, null); Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.limits_add_rule))
            }
        }

        when {
            // The spinner shows only until the first reload returns, because loading is checked
            // before the other branches.
            loading -> Column(modifier = Modifier.padding(16.dp)) { CircularProgressIndicator() }
            // Checked before the rules branches, so while error is non-null it replaces the list
            // even if rules is non-empty.
            error != null -> Text("${stringResource(R.string.error_generic)}: $error",
                modifier = Modifier.padding(16.dp))
            rules.isEmpty() -> Text(stringResource(R.string.child_detail_no_limits),
                modifier = Modifier.padding(16.dp))
            else -> LazyColumn(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // No item key is given, so each card is identified by its position in the list.
                items(rules) { r ->
                    RuleCard(r,
                        onEdit = { editingRule = r; showEditor = true },
                        onDelete = { pendingDelete = it },
                        onGrantExtra = { extraTimeTarget = it })
                }
            }
        }
    }

    // Both callbacks clear both flags, so the dialog leaves composition and drops its field state.
    // The next open therefore starts again from the values of existing.
    if (showEditor || editingRule != null) {
        RuleEditorDialog(
            existing = editingRule,
            onCancel = { showEditor = false; editingRule = null },
            onSave = { dto ->
                val rule = editingRule
                scope.launch {
                    // The branch uses the local copy of editingRule taken before the launch.
                    // editingRule itself is cleared right after launch is called, while the
                    // coroutine runs later.
                    runCatching {
                        if (rule != null) client.rules.update(childId, rule.id, dto)
                        else client.rules.create(childId, dto)
                    }
                        .onSuccess { reload() }
                        .onFailure { error = it.message ?: it.toString() }
                }
                showEditor = false; editingRule = null
            }
        )
    }

    // The let binds the rule to delete, so the confirm handler still has its id after
    // pendingDelete is cleared.
    pendingDelete?.let { rule ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // On failure only error is set, and the list stays hidden behind the error
                        // text until a later reload succeeds and clears it.
                        runCatching { client.rules.delete(childId, rule.id) }
                            .onSuccess { reload() }
                            .onFailure { error = it.message ?: it.toString() }
                    }
                    pendingDelete = null
                }) { Text(stringResource(R.string.limits_delete)) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.limits_delete)) },
            text = { Text(rule.appName ?: rule.packageName) }
        )
    }

    // Reached only from cards whose rule is not blocked and has a daily limit, because RuleCard
    // shows the extra-time button only then.
    extraTimeTarget?.let { rule ->
        ExtraTimeDialog(
            rule = rule,
            onCancel = { extraTimeTarget = null },
            onConfirm = { minutes ->
                scope.launch {
                    // The minutes come from ExtraTimeDialog, which enables its confirm button only
                    // for a positive whole number.
                    runCatching { client.rules.grantExtraTime(childId, rule.id, ExtraTimeGrant(minutes)) }
                        .onSuccess { reload() }
                        .onFailure { error = it.message ?: it.toString() }
                }
                extraTimeTarget = null
            }
        )
    }
}

/**
 * Renders one rule and hands that same rule back through each of its three callbacks, leaving the
 * parent to decide what follows.
 */
@Composable
private fun RuleCard(
    rule: AppRule,
    onEdit: (AppRule) -> Unit,
    onDelete: (AppRule) -> Unit,
    onGrantExtra: (AppRule) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Falls back to the package name when appName is null, the same fallback the delete
            // and extra-time dialogs use.
            Text(rule.appName ?: rule.packageName, style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold)
            Text(rule.packageName, style = MaterialTheme.typography.bodySmall)
            // For example, a rule with a 60-minute limit, times 08:00 and 20:00, not blocked and
            // with education allowed reads "60 dk/gün · 08:00–20:00 · eğitim modu". The time
            // window is shown only when both ends are set.
            Text(buildString {
                append(rule.dailyLimitMinutes?.let { "$it dk/gün" } ?: "limitsiz")
                if (rule.allowedStartTime != null && rule.allowedEndTime != null) {
                    append(" · ${rule.allowedStartTime}–${rule.allowedEndTime}")
                }
                if (rule.isBlocked) append(" · engelli")
                if (rule.isEducationAllowed) append(" · eğitim modu")
            }, style = MaterialTheme.typography.bodySmall)

            // Each override becomes "+N dk", joined with the default ", " separator. For example,
            // overrides of 15 and 30 minutes give "+15 dk, +30 dk".
            if (rule.activeOverrides.isNotEmpty()) {
                Text(
                    "Aktif ek süre: ${rule.activeOverrides.joinToString { "+${it.extraMinutes} dk" }}",
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { onEdit(rule) }) {
                    Icon(Icons.Default.Edit, null); Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.limits_save))
                }
                // Extra time only makes sense for rules with a daily limit that are not blocked outright
                if (!rule.isBlocked && rule.dailyLimitMinutes != null) {
                    OutlinedButton(onClick = { onGrantExtra(rule) }) {
                        Icon(Icons.Default.Add, null); Spacer(Modifier.width(4.dp))
                        Text("Ek süre")
                    }
                }
                TextButton(onClick = { onDelete(rule) }) { Text(stringResource(R.string.limits_delete)) }
            }
        }
    }
}

/**
 * Serves both creating (existing is null) and editing. Its fields are seeded from existing when
 * the dialog enters composition, and an AppRuleUpsert is built only when Save is pressed.
 */
@Composable
private fun RuleEditorDialog(
    existing: AppRule?,
    onCancel: () -> Unit,
    onSave: (AppRuleUpsert) -> Unit,
) {
    // When creating, the field starts empty, so Save stays disabled until a package name is typed.
    var packageName by remember { mutableStateOf(existing?.packageName ?: "") }
    var appName by remember { mutableStateOf(existing?.appName ?: "") }
    var limitMinutes by remember { mutableStateOf(existing?.dailyLimitMinutes?.toString() ?: "") }
    var start by remember { mutableStateOf(existing?.allowedStartTime ?: "") }
    var end by remember { mutableStateOf(existing?.allowedEndTime ?: "") }
    var blocked by remember { mutableStateOf(existing?.isBlocked ?: false) }
    var educationAllowed by remember { mutableStateOf(existing?.isEducationAllowed ?: false) }

    // The package name is sent only on create, trimmed, and is null on edit. appName is trimmed,
    // and a blank name becomes null. An empty limit field parses to null. Start and end are sent
    // untrimmed, and only a blank value becomes null.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            Button(onClick = {
                onSave(AppRuleUpsert(
                    packageName = if (existing == null) packageName.trim() else null,
                    appName = appName.trim().takeIf(String::isNotBlank),
                    dailyLimitMinutes = limitMinutes.toIntOrNull(),
                    allowedStartTime = start.takeIf(String::isNotBlank),
                    allowedEndTime = end.takeIf(String::isNotBlank),
                    isBlocked = blocked,
                    isEducationAllowed = educationAllowed,
                ))
            }, enabled = packageName.isNotBlank()) {
                Text(stringResource(R.string.limits_save))
            }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) } },
        title = { Text(if (existing != null) stringResource(R.string.limits_save) else stringResource(R.string.limits_add_rule)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The package of an existing rule cannot be changed
                OutlinedTextField(
                    value = packageName, onValueChange = { if (existing == null) packageName = it },
                    label = { Text("Package") }, enabled = existing == null,
                )
                OutlinedTextField(value = appName, onValueChange = { appName = it },
                    label = { Text("App adı") })
                // Non-digits are dropped as they are typed. toIntOrNull then returns null only for
                // an empty field or a number too large for Int.
                OutlinedTextField(value = limitMinutes, onValueChange = { limitMinutes = it.filter(Char::isDigit) },
                    label = { Text(stringResource(R.string.limits_daily_limit_minutes)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Start and end are free text and get no format check before they are sent.
                    OutlinedTextField(value = start, onValueChange = { start = it },
                        label = { Text(stringResource(R.string.limits_allowed_start)) }, modifier = Modifier.weight(1f))
                    OutlinedTextField(value = end, onValueChange = { end = it },
                        label = { Text(stringResource(R.string.limits_allowed_end)) }, modifier = Modifier.weight(1f))
                }
                // The checkboxes only set flags in the upsert. This dialog does not tie the
                // blocked state to the limit or the time fields.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = blocked, onCheckedChange = { blocked = it })
                    Text(stringResource(R.string.limits_blocked))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = educationAllowed, onCheckedChange = { educationAllowed = it })
                    Text(stringResource(R.string.limits_education_allowed))
                }
            }
        }
    )
}

/**
 * Asks how many extra minutes to grant for one rule and returns them as an Int.
 */
@Composable
private fun ExtraTimeDialog(
    rule: AppRule,
    onCancel: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    // Starts at "15" on each open, because the dialog leaves composition whenever extraTimeTarget
    // is cleared.
    var minutes by remember { mutableStateOf("15") }
    // The button is enabled only when v > 0, so the toInt() in onClick parses a string that
    // already parsed. "30" sends 30, while "0" or an empty field leaves the button disabled.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            val v = minutes.toIntOrNull() ?: 0
            Button(onClick = { onConfirm(minutes.toInt()) }, enabled = v > 0) { Text("Ver") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("İptal") } },
        title = { Text("Ek süre ver") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(rule.appName ?: rule.packageName)
                // The digit filter leaves only empty, zero, too-large or positive values, and only
                // positive values enable the button.
                OutlinedTextField(value = minutes, onValueChange = { minutes = it.filter(Char::isDigit) },
                    label = { Text("Dakika") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
        }
    )
}
