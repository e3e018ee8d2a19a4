/*
 * Launches the app and checks the first screen: the title, both filter captions at their defaults,
 * the full unseen count, a zero score, the History icon, and the shown question with its category,
 * difficulty and lettered choices. It then dumps the screen. The semantics tree is walked from
 * each root, unmerged and depth first, printing icon descriptions and texts. The activity's decor
 * view is drawn into a bitmap and written as a PNG, which native graphics mode lets Robolectric
 * render as real pixels.
 */
package com.fenlalio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Job 1, and the app's start: run alone, it prints the texts on the screen and saves a picture of
 * it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {

    @Test
    fun startShowsTheFirstUnseenQuestion() {
        start()
        val question = shownQuestion()
        listOf("Fenlalio", "All categories", "All difficulties", "14 of 14 unseen", "Score 0/0", question.question)
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithContentDescription("History").assertExists()
        rule.onNodeWithText(question.category).assertExists()
        rule.onNodeWithText(question.difficulty, ignoreCase = true).assertExists()
        // Each choice appears with its letter, from A for the first to D for the fourth.
        question.choices.forEachIndexed { i, choice ->
            assertTrue(shows(choice) && shows("ABCD"[i].toString()))
        }
        printScreen()
    }

    private fun printScreen() {
        fun texts(node: SemanticsNode): List<String> =
            listOfNotNull(node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { "[icon: ${it.joinToString()}]" }) +
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap(::texts)
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap(::texts).forEach(::println)
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, which the qualifiers on AppTest
            // fix.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The relative path resolves against the test's working directory.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
