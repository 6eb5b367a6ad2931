package com.lanmelix.familyguard.parent.ui.limits

import androidx.compose.runtime.MutableState
import com.lanmelix.familyguard.parent.net.AppRule
import com.lanmelix.familyguard.parent.net.ExtraTimeGrant
import com.lanmelix.familyguard.parent.net.ParentApiClient

// Concede minutos extra y refresca la lista.
internal suspend fun grantExtraTimeAction(
    client: ParentApiClient,
    childId: String,
    rule: AppRule,
    minutes: Int,
    rules: MutableState<List<AppRule>>,
    error: MutableState<String?>,
) {
    // Exceptions from the grant and the reload are caught and stored in error.
    runCatching {
        client.rules.grantExtraTime(childId, rule.id, ExtraTimeGrant(minutes))
        // Runs only after the grant succeeds, so a failed grant leaves the list unchanged.
        reload(client, childId, rules, error)
    }.onFailure { error.value = it.message ?: it.toString() }
}
