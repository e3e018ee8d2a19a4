/*
 * Models the quiz screen as one of four states: starting, a question shown, no questions left for
 * the filters, or an error message.
 */
package com.fenlalio.app.ui.quiz

import com.fenlalio.app.domain.BankProgress
import com.fenlalio.app.domain.Question
import com.fenlalio.app.domain.QuizFilters
import com.fenlalio.app.domain.SessionScore

sealed interface QuizUiState {
    data object Initializing : QuizUiState

    /** One question being answered. */
    data class QuestionReady(
        val question: Question,
        val filters: QuizFilters,
        val progress: BankProgress,
        val score: SessionScore,
        val pickedIndex: Int? = null,
    ) : QuizUiState {
        val answered: Boolean get() = pickedIndex != null
        /**
         * Stays null until a pick, then is true only when the picked index equals correctIndex,
         * e.g. pick 1 against correctIndex 1.
         */
        val wasCorrect: Boolean? get() = pickedIndex?.let { it == question.correctIndex }
    }

    /** The current filter set has no questions left. */
    data class Exhausted(
        val filters: QuizFilters,
        val progress: BankProgress,
        val score: SessionScore,
        val remainingOverall: Int,
    ) : QuizUiState

    data class Error(val message: String) : QuizUiState
}
