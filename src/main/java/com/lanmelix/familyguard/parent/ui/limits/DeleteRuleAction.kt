package com.lanmelix.familyguard.parent.ui.limits

import androidx.compose.runtime.MutableState
import com.lanmelix.familyguard.parent.net.AppRule
import com.lanmelix.familyguard.parent.net.ParentApiClient

// Elimina la regla y refresca la lista.
internal suspend fun deleteRuleAction(
    client: ParentApiClient,
    childId: String,
    rule: AppRule,
    rules: MutableState<List<AppRule>>,
    error: MutableState<String?>,
) {
    // A failed delete is stored in error, and the list is reloaded either way.
    runCatching { client.rules.delete(childId, rule.id) }.onFailure { error.value = it.message ?: it.toString() }
    // Outside runCatching, so exceptions from reload reach the caller.
    reload(client, childId, rules, error)
}
