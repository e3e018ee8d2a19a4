/*
 * Checks that seeding over a database that already holds a bank id keeps that row unchanged while
 * adding the rest. It also checks that a restart neither reseeds nor loses answers. The stored row
 * has different text and choices, so equality after seeding shows it was not overwritten.
 */
package com.fenlalio.app

import com.fenlalio.app.data.bank.QuestionBankSeeder.SeedResult
import com.fenlalio.app.data.db.QuestionEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 9: seeding keeps stored ids; a second start finds the bank unchanged and keeps the answers. */
class RestartTest : AppTest() {

    @Test
    fun seedingAddsNewIdsKeepsStoredOnesAndASecondStartKeepsAnswers() {
        val stored = QuestionEntity("geo-001", "An older wording?", listOf("w", "x", "y", "z"), 3, "Geography", "easy", emptyList(), "")
        runBlocking {
            dao.insertQuestions(listOf(stored))
            assertEquals(SeedResult.Seeded, app.quizRepository.initialize())
            assertEquals(14, dao.countQuestions())
            assertEquals(stored, dao.sampleUnseen(null, null, 100).single { it.id == "geo-001" })
        }
        start()
        val answered = answer(correct = false)

        start()
        assertEquals("13 of 14 unseen", unseen())
        runBlocking {
            // The one answer survives both restarts and is the only history entry.
            assertEquals(SeedResult.Unchanged, app.quizRepository.initialize())
            assertEquals(listOf(answered.id), app.quizRepository.historyPage(50, 0).map { it.record.questionId })
        }
    }
}
