/*
 * Only records the rule in the shared pendingDelete state; nothing is sent to the server here.
 */
package com.lanmelix.familyguard.parent.ui.limits

import androidx.compose.runtime.MutableState
import com.lanmelix.familyguard.parent.net.AppRule

// Lambda capturando pendingDelete.
internal class PendingDeleteHandler(
    private val pendingDelete: MutableState<AppRule?>,
) : (AppRule) -> Unit {
    override fun invoke(rule: AppRule) {
        // Overwrites any rule stored earlier.
        pendingDelete.value = rule
    }
}
