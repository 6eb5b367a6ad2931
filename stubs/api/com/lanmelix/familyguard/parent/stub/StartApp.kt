// The start command's launcher (README): Robolectric is the app's host here, so this starts the
// API stand-in with the default seed, launches MainActivity pointed at it and prints the text of
// the screen that opens. It is run by name, never among the tests.
package com.lanmelix.familyguard.parent.stub

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.lanmelix.familyguard.parent.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val api = ApiStandIn(File(System.getProperty("api.seed")), System.getProperty("api.port").toInt(), Duration.ofMinutes(15)).start()
        try {
            ActivityScenario.launch(MainActivity::class.java)
            compose.waitForIdle()
            println("== MainActivity, against the API stand-in on port ${api.port} ==")
            printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        } finally {
            api.stop()
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::printTexts)
    }
}
