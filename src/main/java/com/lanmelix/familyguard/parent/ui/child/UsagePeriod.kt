/*
 * Each usage period pairs a day offset (0, 6 or 29) with a string resource for its label.
 */
package com.lanmelix.familyguard.parent.ui.child

import com.lanmelix.familyguard.parent.R

internal enum class UsagePeriod(val daysBack: Long, val labelRes: Int) {
    DAY(0, R.string.usage_period_day),
    WEEK(6, R.string.usage_period_week),
    MONTH(29, R.string.usage_period_month),
}
