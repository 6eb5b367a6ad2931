/*
 * Turns a per-rule content-type lambda into an index-based function by looking up the AppRule at
 * that position in the captured list.
 */
package com.lanmelix.familyguard.parent.ui.limits

import com.lanmelix.familyguard.parent.net.AppRule

class ChildLimitsItemContentType(private val contentType: (item: AppRule) -> Any?, private val items: List<AppRule>) : (Int) -> Any? {
  /**
   * An index outside the list's bounds throws from the list lookup.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
