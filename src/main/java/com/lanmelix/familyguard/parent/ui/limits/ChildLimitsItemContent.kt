package com.lanmelix.familyguard.parent.ui.limits

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lanmelix.familyguard.parent.net.AppRule

class ChildLimitsItemContent(
  private val items: List<AppRule>,
  private val editing: MutableState<AppRule?>,
  private val creating: MutableState<AppRule.Type?>,
  private val pendingDelete: MutableState<AppRule?>,
  private val grantingFor: MutableState<AppRule?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    // Mark which parameters changed since the last composition
    var dirty = changed
    // When the caller passes no change bits for scope, ask the composer: 4 means changed, 2 means
    // unchanged.
    if ((changed and 6) == 0) {
      dirty = (if (composer.changed(scope)) 4 else 2) or changed
    }
    // Same check for index in bits 0x30: 32 means changed, 16 means unchanged.
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // Within mask 0x93, the value 146 (0x92) requires both scope and index unchanged; only then,
    // and if the composer allows skipping, is the body skipped.
    if ((dirty and 0x93) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-632812321, dirty, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
    }
    val rule = items.get(index)
    composer.startReplaceGroup(-1745363765)
    // The card callbacks are remembered so they are created only once
    composer.startReplaceGroup(1052078937)
    var onEdit = composer.rememberedValue()
    // Composer.Empty means this slot holds nothing yet, so the action is built and stored only
    // then.
    if (onEdit === Composer.Empty) {
      onEdit = RuleEditAction(editing = editing, creating = creating)
      composer.updateRememberedValue(onEdit)
    }
    composer.endReplaceGroup()
    composer.startReplaceGroup(1052081197)
    var onDelete = composer.rememberedValue()
    if (onDelete === Composer.Empty) {
      onDelete = DeleteRuleAction(pendingDelete = pendingDelete)
      composer.updateRememberedValue(onDelete)
    }
    composer.endReplaceGroup()
    composer.startReplaceGroup(1052083211)
    var onGrant = composer.rememberedValue()
    if (onGrant === Composer.Empty) {
      onGrant = GrantRuleAction(grantingFor = grantingFor)
      composer.updateRememberedValue(onGrant)
    }
    composer.endReplaceGroup()
    // The casts hold because each stored action takes an AppRule.
    RuleCard(rule = rule, onEdit = onEdit as (AppRule) -> Unit, onDelete = onDelete as (AppRule) -> Unit,
        onGrant = onGrant as (AppRule) -> Unit, composer = composer, changed = 3504)
    composer.endReplaceGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
