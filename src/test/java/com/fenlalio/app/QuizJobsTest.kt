/*
 * Drives the quiz screen from the first answer to the results card, checking the score line, the
 * unseen counter and what the DAO stored after each tap. The counts follow from the bank these
 * tests expect: 14 questions, five in Science and five in Geography, two hard, and two easy
 * History questions. One test builds its own QuizViewModel over a QuizDao that forwards to the
 * real one but can hold a single count query. It uses this to check the order in which results
 * reach the state.
 */
package com.fenlalio.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.fenlalio.app.data.bank.QuestionBankSeeder
import com.fenlalio.app.data.db.QuizDao
import com.fenlalio.app.data.repo.QuizRepository
import com.fenlalio.app.data.repo.SettingsRepository
import com.fenlalio.app.ui.quiz.QuizUiState
import com.fenlalio.app.ui.quiz.QuizViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 2 to 6: answer, next, the two filters and the results card. */
class QuizJobsTest : AppTest() {

    @Test
    fun answerScoresStoresAndIgnoresASecondTap() {
        start()
        // A wrong pick drops the counter from 14 to 13 unseen and scores 0 of 1.
        val wrong = answer(correct = false)
        assertEquals("13 of 14 unseen", unseen())
        val right = wrong.choices[wrong.correctIndex]
        rule.onNodeWithText("Incorrect — the answer was “$right”").assertExists()
        rule.onNodeWithText("Score 0/1").assertExists()
        // Once a question is answered its choices are disabled, so tapping the right one stores
        // nothing and the score stays the same.
        rule.onNodeWithText(right).assertIsNotEnabled().performClick()
        rule.waitForIdle()
        assertEquals(1, runBlocking { dao.countAnswers() })
        rule.onNodeWithText("Score 0/1").assertExists()

        next()
        answer(correct = true)
        // After the second answer, 12 of 14 questions are unseen and the score is 1/2.
        assertEquals("12 of 14 unseen", unseen())
        rule.onNodeWithText("Correct answer").assertExists()
        rule.onNodeWithText("Score 1/2").assertExists()
    }

    @Test
    fun nextAppearsAfterAnAnswerAndServesAnotherUnseenQuestion() {
        start()
        val answered = mutableSetOf<String>()
        // Fourteen rounds cover the whole bank. add fails if any question repeats, and Next must
        // be absent before each answer.
        repeat(14) {
            assertFalse(shows("Next"))
            assertTrue(answered.add(answer(correct = true).id))
            next()
        }
        rule.onNodeWithText("You've answered everything here!").assertExists()
    }

    @Test
    fun progressOfAnAnswerReadAfterNextKeepsTheNewQuestion() {
        start()
        // The answer's unseen count waits at the gate until Next has brought the new question.
        var gate: CompletableDeferred<Unit>? = null
        var released = false
        // Forwards every call to the real DAO except the unseen count.
        val gatedDao = object : QuizDao by dao {
            override suspend fun countUnseenMatching(category: String?, difficulty: String?): Int {
                // Taking the gate also clears it, so only the first count after a gate is set
                // waits, and later counts go straight through.
                val waiting = gate?.also { gate = null } ?: return dao.countUnseenMatching(category, difficulty)
                waiting.await()
                return dao.countUnseenMatching(category, difficulty).also { released = true }
            }
        }
        val store = PreferenceDataStoreFactory.create { app.preferencesDataStoreFile("gated") }
        val quiz = QuizViewModel(QuizRepository(gatedDao, QuestionBankSeeder(app, app.database, store)), SettingsRepository(store))
        waitForState { quiz.state.value is QuizUiState.QuestionReady }

        // Setting the gate just before answering makes the answer's own count the one that waits.
        val held = CompletableDeferred<Unit>().also { gate = it }
        quiz.answer(0)
        // gate turning null shows that the count has started and is now held.
        waitForState { gate == null }
        quiz.next()
        // Next has brought an unanswered question while the old answer's count is still held.
        waitForState { (quiz.state.value as? QuizUiState.QuestionReady)?.answered == false }
        val shown = quiz.state.value
        // Releasing the held count must not change the state: the old answer's late result may not
        // overwrite the new question.
        held.complete(Unit)
        waitForState { released }
        assertEquals(shown, quiz.state.value)
    }

    @Test
    fun categoryFilterServesOneCategoryResetsTheScoreAndIsRemembered() {
        start()
        // Science alone has five questions, all unseen.
        choose("All categories", "Science")
        assertEquals("5 of 5 unseen" to "Science", unseen() to shownQuestion().category)
        answer(correct = true)
        rule.onNodeWithText("Score 1/1").assertExists()

        // Switching category resets the session score to 0/0.
        choose("Science", "Geography")
        assertEquals("5 of 5 unseen" to "Geography", unseen() to shownQuestion().category)
        rule.onNodeWithText("Score 0/0").assertExists()

        // The restart keeps the Geography filter.
        start()
        assertEquals("5 of 5 unseen" to "Geography", unseen() to shownQuestion().category)
        choose("Geography", "All categories")
        // Back on all categories, the one Science answer leaves 13 of 14 unseen.
        assertEquals("13 of 14 unseen", unseen())
    }

    @Test
    fun difficultyFilterMatchesTheLowerCaseBankAndCombinesWithCategory() {
        start()
        choose("All difficulties", "Hard")
        // The Hard option matches the stored difficulty "hard".
        assertEquals("2 of 2 unseen" to "hard", unseen() to shownQuestion().difficulty)
        choose("All categories", "Science")
        // Hard and Science together leave exactly one question, sci-005.
        assertEquals("1 of 1 unseen" to "sci-005", unseen() to shownQuestion().id)
    }

    @Test
    fun allCaughtUpShowsResultsThenClearsHistoryOrResetsFilters() {
        start()
        choose("All categories", "History")
        choose("All difficulties", "Easy")
        // Two wrong answers use up History with Easy.
        repeat(2) {
            answer(correct = false)
            next()
        }
        rule.onNodeWithText("You've answered everything here!").assertExists()
        // The card shows the session score and the 12 questions, 14 less the 2 seen, that are
        // still unseen outside these filters.
        rule.onNodeWithText("Session score 0/2 · 2 questions in this filter, all seen.\n12 still unseen with wider filters.")
            .assertExists()

        // Clear history returns both questions to unseen under the same filters.
        rule.onNodeWithText("Clear history").performClick()
        waitFor("2 of 2 unseen")
        assertEquals("History" to "easy", shownQuestion().let { it.category to it.difficulty })

        choose("Easy", "Hard")
        // History with Hard matches nothing, so the card offers Reset filters but no Clear
        // history.
        rule.onNodeWithText("No questions match these filters").assertExists()
        assertFalse(shows("Clear history"))
        rule.onNodeWithText("Reset filters").performClick()
        // Resetting brings back all 14 unseen, since history was cleared, and the restart shows
        // the default filters were stored.
        waitFor("14 of 14 unseen")
        start()
        assertTrue(shows("All categories") && shows("All difficulties") && shows("14 of 14 unseen"))
    }
}
