package com.lanmelix.familyguard.parent.ui.limits

import androidx.compose.runtime.MutableState
import com.lanmelix.familyguard.parent.net.AppRule
import com.lanmelix.familyguard.parent.net.AppRuleUpsert
import com.lanmelix.familyguard.parent.net.ParentApiClient

// Persiste la regla (crear o actualizar) y refresca la lista.
internal suspend fun saveRuleAction(
    client: ParentApiClient,
    childId: String,
    dto: AppRuleUpsert,
    editing: MutableState<AppRule?>,
    rules: MutableState<List<AppRule>>,
    error: MutableState<String?>,
) {
    // Any exception from the write or the reload is caught here and stored in error.
    runCatching {
        // A non-null editing means update that rule's id; null means create a new one.
        if (editing.value != null) {
            client.rules.update(childId, editing.value!!.id, dto)
        } else {
            client.rules.create(childId, dto)
        }
        // Reached only when the write succeeded.
        reload(client, childId, rules, error)
    }.onFailure { error.value = it.message ?: it.toString() }
}
