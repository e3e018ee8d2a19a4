/*
 * Gives the app tests a shared harness. Each test launches MainActivity through ActivityScenario
 * under Robolectric on a fixed phone-sized screen, then drives it through the Compose rule by
 * visible text. The app loads and stores data on coroutines, so after every tap the helpers poll
 * for up to ten seconds until the expected text appears. The DAO is reached through the
 * application's database so tests can seed or check rows directly. start must run before any
 * screen helper, and close ends both the activity and the database after each test.
 */
package com.fenlalio.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenlalio.app.data.db.QuestionEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Starts MainActivity as Android does and taps through it; each test has a fresh app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest {
    /**
     * An empty rule does not start an activity itself; it attaches to whatever ActivityScenario
     * launches, which lets start relaunch the app.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * These are getters, not stored values, so each use reads the current application and its
     * database.
     */
    val app: FenlalioApp get() = ApplicationProvider.getApplicationContext()
    val dao get() = app.database.quizDao()
    /**
     * Null until start runs, so tests that need the activity reach it with !!.
     */
    var scenario: ActivityScenario<MainActivity>? = null

    /** (Re)starts MainActivity and waits until it shows a question or a card. */
    fun start() {
        // Closing the earlier activity first makes a second start a restart, which tests use to
        // check what was stored.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // An error message also ends the wait, so a failed load shows up in the test's own
        // assertions rather than as a timeout.
        rule.waitUntil(10_000) { loaded() || shows("Something went wrong", substring = true) }
    }

    @After
    fun close() {
        // The activity is closed before the database it reads from.
        scenario?.close()
        app.database.close()
    }

    /**
     * Polls the tree until some node has the text; with substring set, partial matches count.
     */
    fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { shows(text, substring) }

    /** Waits for a state that no screen node shows; the main thread runs its coroutines between checks. */
    fun waitForState(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    /**
     * Unlike a single-node lookup, this never throws when zero or several nodes match.
     */
    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** A question or the results card is on screen. */
    private fun loaded() = shows("unseen", substring = true) || shows("Reset filters")

    /** The bank question on screen; call it before the question is answered. */
    fun shownQuestion(): QuestionEntity =
        runBlocking { dao.sampleUnseen(null, null, 100) }.single { shows(it.question) }

    /**
     * Reads the one node whose text contains "unseen", for example 13 of 14 unseen.
     * fetchSemanticsNode throws if there are none or several, and single throws if the node
     * carries more than one text.
     */
    fun unseen(): String =
        rule.onNode(hasText("unseen", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].single().text

    /** Taps the right or a wrong choice, and waits until the stored answer shows in "N of M unseen". */
    fun answer(correct: Boolean): QuestionEntity {
        // This must run before the tap, because the lookup only finds questions that are still
        // unseen.
        val question = shownQuestion()
        // The counter dropping by one, for example from 14 of 14 to 13 of 14, shows that the
        // answer was stored.
        val before = unseen()
        // A wrong pick takes the next choice round four, so correct index 3 gives 0 and the pick
        // is never the right one; this relies on there being four choices.
        val index = if (correct) question.correctIndex else (question.correctIndex + 1) % 4
        // Scrolling first brings choices below the fold into view on the fixed-size screen.
        rule.onNodeWithText(question.choices[index]).performScrollTo().performClick()
        rule.waitUntil(10_000) { unseen() != before }
        return question
    }

    /** Taps Next and waits for the next question or the results card. */
    fun next() {
        rule.onNodeWithText("Next").performScrollTo().performClick()
        // Requiring Next to be gone as well keeps the old question, still on screen, from ending
        // the wait.
        rule.waitUntil(10_000) { !shows("Next") && loaded() }
    }

    /** Opens a filter dropdown by the text it shows and picks an option. */
    fun choose(dropdown: String, option: String) {
        // The closed dropdown is found among clickable nodes by its caption, and the option only
        // inside the popup, so a caption equal to the option cannot match twice.
        rule.onNode(hasText(dropdown) and hasClickAction()).performClick()
        rule.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
        // The dropdown shows the choice once the filtered question or card has loaded.
        rule.waitUntil(10_000) {
            // A clickable node outside the popup with the option's text is the button showing its
            // new caption.
            rule.onAllNodes(hasText(option) and hasClickAction() and !hasAnyAncestor(isPopup()))
                .fetchSemanticsNodes().isNotEmpty() && loaded()
        }
    }
}
