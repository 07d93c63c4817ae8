/*
 * Runs one smoke test that prepares the host, launches MainActivity and prints one line for each
 * text node of the first screen. It asserts nothing and is meant for reading by hand.
 */
package net.fenrelor.tundrachat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, the Android host here, and prints what the first screen shows:
 * mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        Host.prepare()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        // An empty substring matches every node that has a Text, and editable text is added after
        // it, so a field prints as its label and value joined by ": ".
        rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().forEach { node ->
            val texts = node.config.getOrElse(SemanticsProperties.Text) { emptyList() } + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
            println(texts.joinToString(": "))
        }
    }
}
