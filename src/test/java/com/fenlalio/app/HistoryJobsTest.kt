/*
 * Tests the history sheet both through the screen and through HistoryViewModel. Answers are either
 * tapped on screen or inserted straight into the DAO. The sheet is then opened from the History
 * icon, and its entries are checked for order, badges, paging and clearing. The sheet appears as a
 * dialog node, so the helpers scope lookups to it and wait for it to leave the tree after a back
 * press or a clear.
 */
package com.fenlalio.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import com.fenlalio.app.data.db.AnswerRecordEntity
import com.fenlalio.app.ui.history.HistoryViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 7 and 8: the history sheet, its paging, and clearing it. */
class HistoryJobsTest : AppTest() {

    /**
     * Waits for a text the open sheet shows, either its empty message or an entry.
     */
    private fun openHistory(until: String) {
        rule.onNodeWithContentDescription("History").performClick()
        waitFor(until, substring = true)
    }

    /**
     * Only nodes inside the dialog count, so the question screen behind the sheet cannot match.
     */
    private fun inSheet(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * The sheet counts as closed once no dialog node remains in the tree.
     */
    private fun waitUntilSheetCloses() = rule.waitUntil(10_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

    private fun closeHistory() {
        Espresso.pressBack()
        waitUntilSheetCloses()
    }

    /**
     * The sheet's Clear is told apart from the confirm dialog's Clear by its History title
     * sibling.
     */
    private fun sheetClear() = rule.onNode(hasText("Clear") and hasAnySibling(hasText("History")))

    @Test
    fun historyListsEachAnswerOnceNewestFirstWithBadges() {
        start()
        // With no answers, the sheet shows its empty message and its Clear button is disabled.
        openHistory(until = "No questions answered yet.")
        sheetClear().assertIsNotEnabled()
        closeHistory()

        val wrong = answer(correct = false)
        // The sheet is opened and closed between the two answers; the count of two below shows
        // that reopening adds no copy.
        openHistory(until = "You answered")
        closeHistory()
        next()
        val right = answer(correct = true)
        openHistory(until = "You answered")
        assertEquals(2, rule.onAllNodes(hasText("You answered", substring = true)).fetchSemanticsNodes().size)
        // A right answer's line names only the pick, while a wrong one also names the correct
        // choice.
        val newest = inSheet("You answered ${right.choices[right.correctIndex]}").fetchSemanticsNode()
        val older = inSheet("You answered ${wrong.choices[(wrong.correctIndex + 1) % 4]} — correct was ${wrong.choices[wrong.correctIndex]}")
            .fetchSemanticsNode()
        // Newest first: the later, right answer sits above the wrong one.
        assertTrue(newest.boundsInRoot.top < older.boundsInRoot.top)
        listOf(right, wrong).forEach { question ->
            val inItem = hasAnyAncestor(isDialog()) and hasAnySibling(hasText(question.question))
            // Each entry's badges sit beside its question text. Difficulty is matched ignoring
            // case because the bank stores it in lower case.
            rule.onNode(hasText(question.category) and inItem).assertExists()
            rule.onNode(hasText(question.difficulty, ignoreCase = true) and inItem).assertExists()
        }
    }

    @Test
    fun historyLoadsMoreAsTheListScrollsEachAnswerOnce() {
        // Seeds the bank, then inserts 110 wrong answers that cycle through the questions, so
        // several records share a question. Since i runs from 0 to 109, answeredAt runs from 1000
        // to 1109.
        runBlocking {
            app.quizRepository.initialize()
            val questions = dao.sampleUnseen(null, null, 100)
            repeat(110) { i ->
                val question = questions[i % questions.size]
                dao.insertAnswer(AnswerRecordEntity(questionId = question.id, pickedIndex = 0, correct = false, answeredAt = 1_000L + i))
            }
        }
        start()
        lateinit var history: HistoryViewModel
        // The view model is taken with the activity as owner through the app's factory, so the
        // test can drive paging directly.
        scenario!!.onActivity { history = ViewModelProvider(it, AppViewModelFactory(app))[HistoryViewModel::class.java] }
        // Opening asks for page one, and the sheet's loading item asks again while it is in flight.
        history.open()
        history.loadMore()
        // Both requests must settle, and the sleep and idle wait let a late second request finish,
        // so a duplicated page would show in the list.
        waitForState { !history.state.value.isLoading }
        Thread.sleep(300)
        rule.waitForIdle()
        // Page one holds the 50 newest records, 1109 down to 1060, with nothing repeated by the
        // overlapping call.
        assertEquals((1_109L downTo 1_060L).toList(), history.state.value.entries.map { it.record.answeredAtEpochMs })
        openHistory(until = "You answered")
        // Three rounds cover the rest: pages add 1059 to 1010 and then 1009 to 1000, after which
        // canLoadMore should be false.
        repeat(3) {
            waitForState { !history.state.value.isLoading }
            // Scrolling to the end of the list brings its loading item, which asks for the next page.
            if (history.state.value.canLoadMore) {
                // Index entries.size is one past the last entry, which is the loading item.
                rule.onNode(hasScrollAction() and hasAnyAncestor(isDialog())).performScrollToIndex(history.state.value.entries.size)
            }
        }
        // All 110 records appear, each once, newest first.
        assertEquals((1_109L downTo 1_000L).toList(), history.state.value.entries.map { it.record.answeredAtEpochMs })
    }

    @Test
    fun clearAsksThenKeepsOrEmptiesHistoryAndClosesTheSheet() {
        start()
        answer(correct = true)
        // One answer leaves 13 of 14 questions unseen.
        assertEquals("13 of 14 unseen", unseen())
        openHistory(until = "You answered")
        sheetClear().assertIsEnabled().performClick()
        waitFor("Clear History")
        // Keep only closes the confirm dialog, leaving the record and the open sheet as they were.
        rule.onNodeWithText("Keep").performClick()
        rule.waitUntil(10_000) { !shows("Clear History") }
        assertEquals(1, runBlocking { dao.countAnswers() })
        assertTrue(shows("You answered", substring = true))

        sheetClear().performClick()
        waitFor("Clear History")
        // The confirm dialog's Clear is the one next to Keep.
        rule.onNode(hasText("Clear") and hasAnySibling(hasText("Keep"))).performClick()
        // Clearing returns every question to unseen, and the sheet then closes.
        waitFor("14 of 14 unseen")
        waitUntilSheetCloses()
        assertFalse(shows("You answered", substring = true))
        assertEquals(0, runBlocking { dao.countAnswers() })
    }
}
