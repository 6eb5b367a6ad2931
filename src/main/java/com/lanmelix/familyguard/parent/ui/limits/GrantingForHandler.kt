/*
 * Stores the given rule in the shared grantingFor state and changes nothing else.
 */
package com.lanmelix.familyguard.parent.ui.limits

import androidx.compose.runtime.MutableState
import com.lanmelix.familyguard.parent.net.AppRule

// Lambda capturando grantingFor.
internal class GrantingForHandler(
    private val grantingFor: MutableState<AppRule?>,
) : (AppRule) -> Unit {
    override fun invoke(rule: AppRule) {
        // Replaces any rule stored earlier.
        grantingFor.value = rule
    }
}
