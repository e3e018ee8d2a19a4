/*
 * Stores the quiz filter choices as string preferences and streams them back as QuizFilters.
 * Setters write an empty string for "no choice" and resetFilters removes the keys, while the
 * mapping in filters reads both blank and missing values as null.
 */
package com.fenlalio.app.data.repo

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.fenlalio.app.domain.Difficulty
import com.fenlalio.app.domain.QuizFilters
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val dataStore: DataStore<Preferences>) {

    /**
     * Emits again after every DataStore change; a stored difficulty name that matches no enum
     * entry, such as "", maps to null.
     */
    val filters: Flow<QuizFilters> = dataStore.data.map { prefs ->
        QuizFilters(
            category = prefs[KEY_CATEGORY]?.takeIf { it.isNotBlank() },
            difficulty = prefs[KEY_DIFFICULTY]?.let { name ->
                Difficulty.entries.firstOrNull { it.name == name }
            }
        )
    }

    // A null value is stored as an empty string, which reads back as "no filter".
    suspend fun setCategory(category: String?) {
        dataStore.edit {
            it[KEY_CATEGORY] = category ?: ""
        }
    }

    suspend fun setDifficulty(difficulty: Difficulty?) {
        dataStore.edit {
            it[KEY_DIFFICULTY] = difficulty?.name ?: ""
        }
    }

    /**
     * Removing the keys leaves storage different from writing "", but filters reads both the same
     * way.
     */
    suspend fun resetFilters() {
        dataStore.edit {
            it.remove(KEY_CATEGORY)
            it.remove(KEY_DIFFICULTY)
        }
    }

    companion object {
        /**
         * These strings are the stored key names, so renaming them leaves earlier saved values
         * unread.
         */
        internal val KEY_CATEGORY = stringPreferencesKey("filter_category")
        internal val KEY_DIFFICULTY = stringPreferencesKey("filter_difficulty")
    }
}
