package com.lanmelix.familyguard.parent.ui.child

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lanmelix.familyguard.parent.net.ExtraTimeRequest
import com.lanmelix.familyguard.parent.net.ParentApiClient

import kotlinx.coroutines.CoroutineScope

class RequestItemContent(
    private val items: List<ExtraTimeRequest>,
    private val coroutineScope: CoroutineScope,
    private val client: ParentApiClient,
    private val requestsState: MutableState<List<ExtraTimeRequest>>,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items; get throws otherwise.
        val item = items.get(index)
        // Keyed on scope, client and item; requestsState is passed in but is not a key, so it does
        // not rebuild the handler.
        val onApprove = remember(coroutineScope, client, item) { RequestAction1(coroutineScope, client, item, requestsState) }
        val onReject = remember(coroutineScope, client, item) { RequestAction2(coroutineScope, client, item, requestsState) }
        RequestCard(item, onApprove, onReject)
    }
}
