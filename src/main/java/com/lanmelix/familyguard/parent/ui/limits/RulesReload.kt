package com.lanmelix.familyguard.parent.ui.limits

import androidx.compose.runtime.MutableState
import com.lanmelix.familyguard.parent.net.AppRule
import com.lanmelix.familyguard.parent.net.ParentApiClient

// Vuelve a cargar las reglas del hijo.
internal suspend fun reload(
    client: ParentApiClient,
    childId: String,
    rules: MutableState<List<AppRule>>,
    error: MutableState<String?>,
) {
    // Null data is shown as no rules. On failure the previous list stays and only the error is set.
    runCatching { rules.value = client.rules.list(childId).data ?: emptyList() }
        .onFailure { error.value = it.message ?: it.toString() }
}
