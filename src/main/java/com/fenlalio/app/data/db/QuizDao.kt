/*
 * Room queries for the question bank and the answer history. Questions are bulk-inserted, counted
 * under optional category and difficulty filters, and randomly sampled from those that no answer
 * row references. Answers are appended, paged newest-first joined to their question, or all
 * deleted, which makes every question unseen again.
 */
package com.fenlalio.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QuizDao {

    // ---- question bank ----------------------------------------------------

    /**
     * Insert batch-wise. IGNORE skips duplicate-id rows instead of throwing the
     * whole transaction away over one PK collision.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertQuestions(questions: List<QuestionEntity>)

    @Query("SELECT COUNT(*) FROM question")
    suspend fun countQuestions(): Int

    @Query("SELECT COUNT(*) FROM answer_record")
    suspend fun countAnswers(): Int

    /**
     * Re-emits the sorted, duplicate-free category list whenever the question table changes.
     */
    @Query("SELECT DISTINCT category FROM question ORDER BY category")
    fun observeCategories(): Flow<List<String>>

    @Query(
        "SELECT COUNT(*) FROM question WHERE (:category IS NULL OR category = :category) " +
            "AND (:difficulty IS NULL OR difficulty = :difficulty COLLATE NOCASE)",
    )
    /**
     * A null argument turns that filter off; e.g. (null, "easy") counts EASY or easy rows in every
     * category. The category must match exactly.
     */
    suspend fun countMatching(category: String?, difficulty: String?): Int

    @Query(
        """
        SELECT COUNT(*) FROM question q
        WHERE (:category IS NULL OR q.category = :category)
          AND (:difficulty IS NULL OR q.difficulty = :difficulty COLLATE NOCASE)
          AND NOT EXISTS (SELECT 1 FROM answer_record a WHERE a.questionId = q.id)
        """,
    )
    /**
     * Works like countMatching but skips any question that has an answer record.
     */
    suspend fun countUnseenMatching(category: String?, difficulty: String?): Int

    /** Up to [limit] questions matching the filter that have never been answered. */
    @Query(
        """
        SELECT * FROM question q
        WHERE (:category IS NULL OR q.category = :category)
          AND (:difficulty IS NULL OR q.difficulty = :difficulty COLLATE NOCASE)
          AND NOT EXISTS (SELECT 1 FROM answer_record a WHERE a.questionId = q.id)
        ORDER BY RANDOM()
        LIMIT :limit
        """,
    )
    /**
     * Rows are shuffled before LIMIT, so calls can return different questions, and fewer rows come
     * back when too few unseen questions match.
     */
    suspend fun sampleUnseen(category: String?, difficulty: String?, limit: Int): List<QuestionEntity>

    // ---- answer history ---------------------------------------------------

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAnswer(record: AnswerRecordEntity)

    /** Newest-first paged read of answers joined with their questions. */
    @Query(
        """
        SELECT a.uid      AS uid,
               a.questionId AS questionId,
               a.pickedIndex AS pickedIndex,
               a.correct    AS correct,
               a.answeredAt AS answeredAt,
               q.*
        FROM answer_record a
        JOIN question q ON q.id = a.questionId
        ORDER BY a.answeredAt DESC
        LIMIT :limit OFFSET :offset
        """,
    )
    /**
     * The aliased answer columns fill HistoryRow's own fields and q.* fills its embedded question;
     * e.g. limit 20 with offset 40 returns the 41st to 60th newest answers.
     */
    suspend fun historyPage(limit: Int, offset: Int): List<HistoryRow>

    @Query("DELETE FROM answer_record")
    suspend fun clearHistory()
}
