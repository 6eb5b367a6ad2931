package com.lanmelix.familyguard.parent.ui.child

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class UsageItemContent(
    private val items: List<UsageRow>,
    private val usage: UsageData,
    private val selectedAppState: MutableState<String?>,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items.get(index)
        // perPackage must not be empty, since first() throws on an empty list. The floor of 1
        // keeps the bar scale from being zero.
        val max = usage.perPackage.first().totalSeconds.coerceAtLeast(1L)
        // The handler is rebuilt only when item changes.
        val onClick = remember(item) { SelectUsageApp(item, selectedAppState) }
        UsageBar(item, max, onClick)
    }
}
