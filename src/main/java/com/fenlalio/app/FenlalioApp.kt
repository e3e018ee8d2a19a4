package com.fenlalio.app

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.fenlalio.app.data.bank.QuestionBankSeeder
import com.fenlalio.app.data.db.QuizDatabase
import com.fenlalio.app.data.repo.QuizRepository
import com.fenlalio.app.data.repo.SettingsRepository

/**
 * Application holder — wires up the DataStore, the Room database, and
 * the repositories once. Screens reach these via [AppViewModelFactory], which
 * injects repositories into ViewModels.
 */
class FenlalioApp : Application() {

    // Lazy so nothing is created until first use; these span the whole process lifetime.
    private val dataStore: DataStore<Preferences> by lazy {
        // Only one DataStore may be active per file in a process. This single lazy instance is
        // shared by the seeder and SettingsRepository.
        PreferenceDataStoreFactory.create(
            produceFile = { preferencesDataStoreFile("fenlalio_settings") },
        )
    }

    val database: QuizDatabase by lazy { QuizDatabase.build(this) }

    val quizRepository: QuizRepository by lazy {
        // The seeder receives the same database and DataStore instances as the other repositories.
        // Reading quizRepository for the first time also builds the database.
        QuizRepository(
            dao = database.quizDao(),
            seeder = QuestionBankSeeder(context = this, db = database, dataStore = dataStore),
        )
    }

    val settingsRepository: SettingsRepository by lazy { SettingsRepository(dataStore) }
}
