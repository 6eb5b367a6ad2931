/*
 * Groups per-package usage rows with a separate overall usage total in seconds.
 */
package com.lanmelix.familyguard.parent.ui.child

internal data class UsageData(
    val perPackage: List<UsageRow>,
    val totalSeconds: Long,
)
