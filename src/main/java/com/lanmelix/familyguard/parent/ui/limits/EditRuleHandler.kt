/*
 * Sets shared state so the given rule is being edited and create mode is off.
 */
package com.lanmelix.familyguard.parent.ui.limits

import androidx.compose.runtime.MutableState
import com.lanmelix.familyguard.parent.net.AppRule

// Lambda capturando editing y creating.
internal class EditRuleHandler(
    private val editing: MutableState<AppRule?>,
    private val creating: MutableState<Boolean>,
) : (AppRule) -> Unit {
    override fun invoke(rule: AppRule) {
        // A non-null editing value makes saveRuleAction update this rule's id instead of creating
        // one.
        editing.value = rule
        creating.value = false
    }
}
