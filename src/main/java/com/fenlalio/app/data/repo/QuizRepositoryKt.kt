@file:JvmName("QuizRepositoryKt")

package com.fenlalio.app.data.repo

import com.fenlalio.app.data.db.HistoryRow
import com.fenlalio.app.data.db.QuestionEntity
import com.fenlalio.app.domain.AnswerRecord
import com.fenlalio.app.domain.Difficulty
import com.fenlalio.app.domain.HistoryEntry
import com.fenlalio.app.domain.Question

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
