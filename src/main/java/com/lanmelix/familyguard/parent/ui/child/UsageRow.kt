/*
 * Holds one package's usage total in seconds plus its display details; only minAge may be null.
 */
package com.lanmelix.familyguard.parent.ui.child

internal data class UsageRow(
    val packageName: String,
    val displayName: String,
    val totalSeconds: Long,
    val categoryLabel: String,
    val emoji: String,
    val description: String,
    val minAge: Int?,
    val storeUrl: String,
)
