/*
 * Holds one shared composable lambda that draws a back-arrow icon, with the localized back string
 * as its content description.
 */
package com.lanmelix.familyguard.parent.ui.location

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lanmelix.familyguard.parent.R

/**
 * Because the lambda is stored in an object's property, it is created once, and every caller gets
 * the same instance.
 */
object ChildLocationScreenSingletons {
  // Back arrow icon for the location screen's navigation button
  internal val backArrowIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
  }
}
