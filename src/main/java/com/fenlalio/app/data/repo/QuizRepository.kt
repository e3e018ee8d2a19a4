package com.fenlalio.app.data.repo

import com.fenlalio.app.data.bank.QuestionBankSeeder
import com.fenlalio.app.data.db.AnswerRecordEntity
import com.fenlalio.app.data.db.HistoryRow
import com.fenlalio.app.data.db.QuestionEntity
import com.fenlalio.app.data.db.QuizDao
import com.fenlalio.app.domain.AnswerRecord
import com.fenlalio.app.domain.BankProgress
import com.fenlalio.app.domain.Difficulty
import com.fenlalio.app.domain.HistoryEntry
import com.fenlalio.app.domain.Question
import com.fenlalio.app.domain.QuizFilters
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow

/**
 * Repository over the quiz database.
 *
 * Question selection reads straight from Room and is memory-bounded: only
 * [POOL_SAMPLE_SIZE] unseen rows are materialized per supply, never the whole
 * bank ([QuizDao.sampleUnseen]). [seeder] seeds the question bank when needed;
 * [random] is injectable so tests can pin which row of a sampled pool is
 * chosen. [HISTORY_PAGE_SIZE] is the history screen's page size, exposed on
 * the repository so callers don't hard-code it.
 */
class QuizRepository(
    private val dao: QuizDao,
    private val seeder: QuestionBankSeeder,
    private val random: Random = Random.Default,
) {

    companion object {
        /** History screen page size — never a whole table. */
        const val HISTORY_PAGE_SIZE = 50

        /** Unseen rows materialized per supply — never the whole bank. */
        const val POOL_SAMPLE_SIZE = 20
    }

    suspend fun initialize(): QuestionBankSeeder.SeedResult = seeder.seedIfNeeded()

    /**
     * Pick the next unseen, filter-matching question, or null if the pool is
     * exhausted (the "all caught up" state). Samples up to [POOL_SAMPLE_SIZE]
     * unseen rows and chooses one at random — never materializes the whole bank.
     */
    suspend fun nextQuestion(filters: QuizFilters): Question? {
        // Difficulty goes to the query as its enum name, or null when the filter sets none.
        val pool = dao.sampleUnseen(
            category = filters.category,
            difficulty = filters.difficulty?.name,
            limit = POOL_SAMPLE_SIZE,
        )
        // Returning here also guards the next line, since nextInt(0) throws.
        if (pool.isEmpty()) return null
        // nextInt(size) yields 0 through size - 1, so every sampled row can be picked, and a fixed
        // random in tests always picks the same one.
        return pool[random.nextInt(pool.size)].toDomain()
    }

    suspend fun progress(filters: QuizFilters): BankProgress {
        val total = dao.countMatching(filters.category, filters.difficulty?.name)
        val unseen = dao.countUnseenMatching(filters.category, filters.difficulty?.name)
        // Answered is derived rather than counted: 120 matching and 45 unseen gives 75 answered.
        // Both counts take the same category and difficulty, so the two figures describe the same
        // set.
        return BankProgress(seen = total - unseen, total = total)
    }

    /** Stores one answer; the row id is left to its default. */
    suspend fun recordAnswer(record: AnswerRecord) {
        dao.insertAnswer(
            AnswerRecordEntity(
                questionId = record.questionId,
                pickedIndex = record.pickedIndex,
                correct = record.wasCorrect,
                answeredAt = record.answeredAtEpochMs,
            )
        )
    }

    /** Distinct categories currently in the bank, for the filter chips. */
    fun observeCategories(): Flow<List<String>> = dao.observeCategories()

    /** One page of history. */
    suspend fun historyPage(limit: Int, offset: Int): List<HistoryEntry> =
        dao.historyPage(limit, offset).map { it.toDomain() }

    suspend fun clearHistory() {
        dao.clearHistory()
    }
}

/**
 * A difficulty that fromSchema can't map yields null and falls back to MEDIUM, so conversion never
 * fails on it.
 */
fun QuestionEntity.toDomain() = Question(
    id = id,
    text = question,
    choices = choices,
    correctIndex = correctIndex,
    category = category,
    difficulty = Difficulty.fromSchema(difficulty) ?: Difficulty.MEDIUM,
    tags = tags,
    source = source,
)

/**
 * Same MEDIUM fallback as questions, so history shows the difficulty quizzes used.
 */
fun HistoryRow.toDomain() = HistoryEntry(
    record = AnswerRecord(
        questionId = questionId,
        pickedIndex = pickedIndex,
        wasCorrect = correct,
        answeredAtEpochMs = answeredAt,
    ),
    questionText = question.question,
    choices = question.choices,
    correctIndex = question.correctIndex,
    category = question.category,
    difficulty = Difficulty.fromSchema(question.difficulty)
        ?: Difficulty.MEDIUM,
)
