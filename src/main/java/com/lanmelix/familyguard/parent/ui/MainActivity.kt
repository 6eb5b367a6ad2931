/*
 * Chooses the first screen from the stored session and then runs all navigation as a back stack of
 * Screen values held in composition. Screens shows only the last entry. The navigation callbacks
 * passed to each screen push a new entry, and back pops one. The stack starts with exactly one
 * entry and is never emptied, because back is only enabled, or only handed to screens, when there
 * is something under the top entry.
 */
package com.lanmelix.familyguard.parent.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import com.lanmelix.familyguard.parent.storage.SessionStore
import com.lanmelix.familyguard.parent.ui.child.ChildDetailScreen
import com.lanmelix.familyguard.parent.ui.geofences.ChildGeofencesScreen
import com.lanmelix.familyguard.parent.ui.home.HomeScreen
import com.lanmelix.familyguard.parent.ui.limits.ChildLimitsScreen
import com.lanmelix.familyguard.parent.ui.location.ChildLocationScreen
import com.lanmelix.familyguard.parent.ui.login.LoginScreen
import com.lanmelix.familyguard.parent.ui.pair.PairDeviceScreen

/**
 * The app's only activity. It opens Home when a session is stored, else Login, and joins the
 * screens through a back stack kept in composition.
 */
class MainActivity : ComponentActivity() {
    /**
     * The start screen is picked once per creation. Only whether an access token is stored is
     * checked, not its value or the refresh token.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val start = if (SessionStore(this).accessToken() != null) Screen.Home else Screen.Login
        setContent {
            MaterialTheme {
                Surface { Screens(start) }
            }
        }
    }
}

/**
 * Child screens are data classes, so two entries for the same childId are equal. That matters for
 * key(screen) below.
 */
private sealed interface Screen {
    data object Login : Screen
    data object Home : Screen
    data object PairDevice : Screen
    data class ChildDetail(val childId: String) : Screen
    data class ChildLimits(val childId: String) : Screen
    data class ChildLocation(val childId: String) : Screen
    data class ChildGeofences(val childId: String) : Screen
}

@Composable
private fun Screens(start: Screen) {
    // A state list, so add, removeAt and the index assignment for Login each trigger recomposition
    // and show the new top entry.
    val stack = remember { mutableStateListOf(start) }
    val open: (Screen) -> Unit = { stack.add(it) }
    // This would fail on a one-entry stack. It is safe because the BackHandler is disabled at size
    // 1, and every screen given back was pushed on top of Home.
    val back: () -> Unit = { stack.removeAt(stack.lastIndex) }
    // With a single entry the handler is off, so system back falls through to the activity's
    // default handling.
    BackHandler(enabled = stack.size > 1, onBack = back)
    val screen = stack.last()
    // Keyed by the screen, so each opening starts with fresh state and loads again.
    key(screen) {
        when (screen) {
            // Home takes Login's place, so back from Home leaves the app.
            Screen.Login -> LoginScreen(onLoggedIn = { stack[stack.lastIndex] = Screen.Home })
            // Home has no back callback because it is always the bottom entry, whether it started
            // there or replaced Login.
            Screen.Home -> HomeScreen(
                onChildClick = { open(Screen.ChildDetail(it)) },
                onAddDevice = { open(Screen.PairDevice) },
                onOpenLocation = { open(Screen.ChildLocation(it)) },
                onOpenGeofences = { open(Screen.ChildGeofences(it)) },
            )
            // Pairing gets no childId on either path into it, whether from Home or from a child's
            // detail screen.
            Screen.PairDevice -> PairDeviceScreen(onBack = back)
            is Screen.ChildDetail -> ChildDetailScreen(
                childId = screen.childId,
                onBack = back,
                onOpenLimits = { open(Screen.ChildLimits(screen.childId)) },
                onOpenLocation = { open(Screen.ChildLocation(screen.childId)) },
                onOpenGeofences = { open(Screen.ChildGeofences(screen.childId)) },
                onAddDevice = { open(Screen.PairDevice) },
            )
            is Screen.ChildLimits -> ChildLimitsScreen(screen.childId, onBack = back)
            is Screen.ChildLocation -> ChildLocationScreen(screen.childId, onBack = back)
            is Screen.ChildGeofences -> ChildGeofencesScreen(screen.childId, onBack = back)
        }
    }
}
