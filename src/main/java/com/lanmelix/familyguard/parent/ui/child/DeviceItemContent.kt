package com.lanmelix.familyguard.parent.ui.child

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lanmelix.familyguard.parent.net.Device
import com.lanmelix.familyguard.parent.net.ParentApiClient

import kotlinx.coroutines.CoroutineScope

class DeviceItemContent(
    private val items: List<Device>,
    private val coroutineScope: CoroutineScope,
    private val client: ParentApiClient,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items; get throws otherwise.
        val device = items.get(index)
        // Each action is remembered per scope, client and device, so recomposition reuses it until
        // one of the three changes.
        val onHost = remember(coroutineScope, client, device) { DeviceAction1(coroutineScope, client, device) }
        val onFull = remember(coroutineScope, client, device) { DeviceAction2(coroutineScope, client, device) }
        val onUnlock = remember(coroutineScope, client, device) { DeviceAction3(coroutineScope, client, device) }
        val onChangeMode = remember(coroutineScope, client, device) { DeviceAction4(coroutineScope, client, device) }
        DeviceCard(device, onHost, onFull, onUnlock, onChangeMode)
    }
}
