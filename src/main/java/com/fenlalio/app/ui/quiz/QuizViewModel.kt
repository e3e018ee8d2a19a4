/*
 * Drives a quiz screen by seeding the question bank, reading the saved filters and publishing one
 * UI state at a time through a StateFlow. Initialisation, moving on, changing filters and clearing
 * history all end in loadNext. loadNext records the filters, may reset the session score, shows
 * Initializing, then fills in the next question with its progress, or shows an Exhausted state. An
 * answer updates the state at once and is written to the repository in a coroutine. After that
 * write, refreshProgress patches progress only if the same state is still showing. The session
 * score is a plain field shared by answer and loadNext.
 */
package com.fenlalio.app.ui.quiz

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenlalio.app.data.repo.QuizRepository
import com.fenlalio.app.data.repo.SettingsRepository
import com.fenlalio.app.domain.AnswerRecord
import com.fenlalio.app.domain.Difficulty
import com.fenlalio.app.domain.QuizFilters
import com.fenlalio.app.domain.SessionScore
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class QuizViewModel(
    private val quizRepository: QuizRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<QuizUiState>(QuizUiState.Initializing)
    val state: StateFlow<QuizUiState> = _state.asStateFlow()

    /**
     * Starts fresh whenever loadNext runs with resetScore true; answer replaces it with withAnswer
     * and copies it into the new state.
     */
    private var score: SessionScore = SessionScore()

    /**
     * Collection of the repository flow stops five seconds after the last subscriber leaves, and
     * subscribers see an empty list until the first emission.
     */
    val categories: StateFlow<List<String>> = quizRepository.observeCategories()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList(),
        )

    private val _historyVisible = MutableStateFlow(false)
    val historyVisible: StateFlow<Boolean> = _historyVisible.asStateFlow()

    /**
     * Holds the filters last passed to loadNext, so changing one filter keeps the others, e.g. a
     * set difficulty survives setCategory.
     */
    private val _currentFilters = MutableStateFlow(QuizFilters())

    /**
     * Only an IOException from seeding or loading becomes an Error state, with a fallback message
     * when the exception has none.
     */
    init {
        viewModelScope.launch {
            try {
                quizRepository.initialize()
                val filters = settingsRepository.filters.first()
                loadNext(filters, resetScore = true)
            } catch (error: IOException) {
                _state.value = QuizUiState.Error(
                    message = error.message ?: "Failed to seed question bank",
                )
            }
        }
    }

    fun answer(index: Int) {
        // Taps are ignored unless a question is showing and still unanswered, so each question
        // adds to the score at most once.
        val ready = _state.value as? QuizUiState.QuestionReady ?: return
        if (ready.answered) return
        // With correctIndex 2, picking 2 counts as correct and picking 0 counts as wrong.
        val isCorrect = index == ready.question.correctIndex
        score = score.withAnswer(isCorrect)
        _state.value = ready.copy(
            score = score,
            pickedIndex = index,
        )
        // The state changes before the write, so the screen reacts at once; progress is refreshed
        // only after the record is stored so it includes this answer.
        viewModelScope.launch {
            quizRepository.recordAnswer(
                AnswerRecord(
                    questionId = ready.question.id,
                    pickedIndex = index,
                    wasCorrect = isCorrect,
                    answeredAtEpochMs = System.currentTimeMillis(),
                ),
            )
            refreshProgress()
        }
    }

    fun next() {
        val ready = _state.value as? QuizUiState.QuestionReady ?: return
        viewModelScope.launch {
            // The check uses the state captured when next was called, so an unanswered question
            // never advances; the same filters are kept and the score carries on.
            if (!ready.answered) return@launch
            loadNext(ready.filters, resetScore = false)
        }
    }

    fun setCategory(category: String?) {
        viewModelScope.launch {
            settingsRepository.setCategory(category)
            val filters = _currentFilters.value.copy(category = category)
            loadNext(filters, resetScore = true)
        }
    }

    fun setDifficulty(difficulty: Difficulty?) {
        viewModelScope.launch {
            settingsRepository.setDifficulty(difficulty)
            val filters = _currentFilters.value.copy(difficulty = difficulty)
            loadNext(filters, resetScore = true)
        }
    }

    fun resetFilters() {
        viewModelScope.launch {
            settingsRepository.resetFilters()
            // Loads with default filters directly rather than reading them back from settings.
            loadNext(QuizFilters(), resetScore = true)
        }
    }

    fun showHistory(visible: Boolean) {
        _historyVisible.value = visible
    }

    fun clearHistory(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            quizRepository.clearHistory()
            // The callback runs before the reload starts.
            onDone()
            val current = _state.value
            // Reloads only from a question or exhausted screen, keeping the current filters and
            // score; Initializing and Error are left alone.
            if (current is QuizUiState.Exhausted) {
                loadNext(current.filters, resetScore = false)
            } else if (current is QuizUiState.QuestionReady) {
                loadNext(current.filters, resetScore = false)
            }
        }
    }

    private suspend fun refreshProgress() {
        // Returns while a load is in progress; if the user has moved on meanwhile, the question now
        // showing keeps its own progress.
        val ready = _state.value as? QuizUiState.QuestionReady ?: return
        val progress = quizRepository.progress(ready.filters)
        _state.compareAndSet(ready, ready.copy(progress = progress))
    }

    private suspend fun loadNext(filters: QuizFilters, resetScore: Boolean) {
        _currentFilters.value = filters
        if (resetScore) {
            score = SessionScore()
        }
        // While the fetch runs, answer, next and refreshProgress all return early because no
        // question is showing.
        _state.value = QuizUiState.Initializing
        val question = quizRepository.nextQuestion(filters)
        if (question == null) {
            val progress = quizRepository.progress(filters)
            _state.value = QuizUiState.Exhausted(
                filters = filters,
                progress = progress,
                score = score,
                remainingOverall = quizRepository.progress(QuizFilters()).remaining,
            )
        } else {
            val progress = quizRepository.progress(filters)
            _state.value = QuizUiState.QuestionReady(
                question = question,
                filters = filters,
                progress = progress,
                score = score,
            )
        }
    }

    companion object {
        const val TAG = "QuizViewModel"
    }
}
