/*
 * Builds the app's ViewModels by matching the requested class exactly and passing in repositories
 * from the application object. Any other class, including a subclass, throws
 * IllegalStateException.
 */
package com.fenlalio.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenlalio.app.ui.history.HistoryViewModel
import com.fenlalio.app.ui.quiz.QuizViewModel

/**
 * Constructs the app's ViewModels with their repositories injected (manual DI).
 */
class AppViewModelFactory(
    private val app: FenlalioApp,
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val vm: ViewModel = when (modelClass) {
            QuizViewModel::class.java -> QuizViewModel(app.quizRepository, app.settingsRepository)
            HistoryViewModel::class.java -> HistoryViewModel(app.quizRepository)
            else -> error("Unknown ViewModel $modelClass")
        }
        // This cast cannot fail, because each branch builds an instance of the exact class it
        // matched.
        @Suppress("UNCHECKED_CAST")
        return vm as T
    }
}
