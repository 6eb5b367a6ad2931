/*
 * Maps a position to a non-null key computed from that usage row.
 */
package com.lanmelix.familyguard.parent.ui.child

internal class UsageItemKey(
    private val key: (UsageRow) -> Any,
    private val items: List<UsageRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
