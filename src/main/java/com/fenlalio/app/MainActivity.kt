/*
 * Hosts the app's single Compose screen. It gets the quiz and history ViewModels through one
 * AppViewModelFactory and collects their state flows. It passes that state and event lambdas to
 * QuizScreen, and to HistorySheet while the quiz ViewModel's historyVisible flag is true. Opening
 * history calls the history ViewModel before raising that flag, and clearing history calls the
 * quiz ViewModel and then resets the history one.
 */
package com.fenlalio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenlalio.app.ui.history.HistorySheet
import com.fenlalio.app.ui.history.HistoryViewModel
import com.fenlalio.app.ui.quiz.QuizScreen
import com.fenlalio.app.ui.quiz.QuizViewModel
import com.fenlalio.app.ui.theme.FenlalioTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // This throws ClassCastException unless the manifest declares FenlalioApp as the
        // application class.
        val app = application as FenlalioApp
        // viewModel() keeps instances per activity, so this factory only builds each ViewModel the
        // first time it is requested. Later recompositions get the same instances back.
        val factory = AppViewModelFactory(app)

        setContent {
            FenlalioTheme {
                val quizViewModel: QuizViewModel = viewModel(factory = factory)
                val historyViewModel: HistoryViewModel = viewModel(factory = factory)

                // Each collectAsState read makes this content recompose whenever the matching flow
                // emits a new value.
                val quizState by quizViewModel.state.collectAsState()
                val categories by quizViewModel.categories.collectAsState()
                val historyVisible by quizViewModel.historyVisible.collectAsState()
                val historyState by historyViewModel.state.collectAsState()

                // Stable (per-ViewModel) lambda references so QuizScreen can
                // skip recomposition when the relevant inputs are unchanged.
                val onAnswer = remember(quizViewModel) { quizViewModel::answer }
                val onNext = remember(quizViewModel) { quizViewModel::next }
                val onCategory = remember(quizViewModel) { quizViewModel::setCategory }
                val onDifficulty = remember(quizViewModel) { quizViewModel::setDifficulty }
                val onResetFilters = remember(quizViewModel) { quizViewModel::resetFilters }

                // Clearing history also resets the history browsing state.
                val onClearHistory = remember(quizViewModel, historyViewModel) {
                    {
                        // Here reset runs as soon as clearHistory returns. In onClearAll below,
                        // reset runs inside the callback passed to clearHistory.
                        quizViewModel.clearHistory()
                        historyViewModel.reset()
                    }
                }
                val onShowHistory = remember(historyViewModel, quizViewModel) {
                    {
                        // Both calls are needed: the sheet's visibility comes from quizViewModel,
                        // while its contents come from historyViewModel.
                        historyViewModel.open()
                        quizViewModel.showHistory(true)
                    }
                }

                QuizScreen(
                    state = quizState,
                    categories = categories,
                    onAnswer = onAnswer,
                    onNext = onNext,
                    onCategoryChange = onCategory,
                    onDifficultyChange = onDifficulty,
                    onResetFilters = onResetFilters,
                    onClearHistory = onClearHistory,
                    onOpenHistory = onShowHistory,
                )

                // The sheet and the lambdas remembered inside this block exist only while the flag
                // is true. They are dropped when it turns false and are created again on the next
                // open.
                if (historyVisible) {
                    val onClose = remember(quizViewModel) { { quizViewModel.showHistory(false) } }
                    val onLoadMore = remember(historyViewModel) { historyViewModel::loadMore }
                    val onClearAll = remember(quizViewModel, historyViewModel) {
                        {
                            // Resetting and closing happen inside the callback, so they run
                            // whenever clearHistory invokes it, not immediately.
                            quizViewModel.clearHistory {
                                historyViewModel.reset()
                                quizViewModel.showHistory(false)
                            }
                        }
                    }
                    // Dismissing only lowers the visibility flag, so the loaded history stays in
                    // historyViewModel until reset or the next open.
                    HistorySheet(
                        state = historyState,
                        onDismiss = onClose,
                        onLoadMore = onLoadMore,
                        onClearHistory = onClearAll,
                    )
                }
            }
        }
    }
}
