package com.lanmelix.familyguard.parent.ui.limits

import androidx.compose.runtime.MutableState
import com.lanmelix.familyguard.parent.net.AppRule
import com.lanmelix.familyguard.parent.net.AppRuleUpsert
import com.lanmelix.familyguard.parent.net.ParentApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lambda que guarda la regla en segundo plano (captura el ámbito, el cliente, el hijo y cuatro estados).
class SaveRuleCallback(
    private val scope: CoroutineScope,
    private val client: ParentApiClient,
    private val childId: String,
    private val editing: MutableState<AppRule?>,
    private val rules: MutableState<List<AppRule>>,
    private val error: MutableState<String?>,
    private val creating: MutableState<Boolean>,
) : (AppRuleUpsert) -> Any? {
    /**
     * Returns the launched Job. creating is cleared only after the save and reload finish, and
     * also on failure, because saveRuleAction catches its own exceptions.
     */
    override fun invoke(dto: AppRuleUpsert): Any? = scope.launch {
        saveRuleAction(client, childId, dto, editing, rules, error)
        creating.value = false
    }
}
