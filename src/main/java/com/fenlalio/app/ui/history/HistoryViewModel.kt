package com.fenlalio.app.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenlalio.app.data.repo.QuizRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val quizRepository: QuizRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(HistoryUiState())
    val state: StateFlow<HistoryUiState> = _state.asStateFlow()

    private var loadJob: Job? = null

    /** Load the first page when the screen is opened. */
    fun open() {
        // Each opening starts again from the first page, so answers given since the last one show.
        reset()
        loadMore()
    }

    fun loadMore() {
        // One page at a time: a second request while one is in flight would read the same offset.
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            // The offset is the number of entries already held, so each page continues where the
            // last one ended.
            val offset = _state.value.entries.size
            val page = quizRepository.historyPage(QuizRepository.HISTORY_PAGE_SIZE, offset)
            // A full page means there may be more entries to load.
            _state.value = HistoryUiState(
                entries = _state.value.entries + page,
                isLoading = false,
                canLoadMore = page.size == QuizRepository.HISTORY_PAGE_SIZE,
            )
        }
    }

    /** Clears all answer history, then calls [onDone]. */
    fun clearHistory(onDone: () -> Unit = {}) {
        loadJob?.cancel()
        viewModelScope.launch {
            quizRepository.clearHistory()
            // The state is reset only after the repository finishes clearing, and onDone runs
            // after that.
            _state.value = HistoryUiState()
            onDone()
        }
    }

    fun reset() {
        // A page still in flight belongs to the old list and is dropped.
        loadJob?.cancel()
        _state.value = HistoryUiState()
    }
}
