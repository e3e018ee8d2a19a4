/*
 * Holds loaded history entries, a loading flag, and whether another page may follow.
 */
package com.fenlalio.app.ui.history

import com.fenlalio.app.domain.HistoryEntry

data class HistoryUiState(
    val entries: List<HistoryEntry> = emptyList(),
    val isLoading: Boolean = false,
    val canLoadMore: Boolean = false,
)
