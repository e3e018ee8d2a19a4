/*
 * Three difficulty levels, each carrying a display label.
 */
package com.fenlalio.app.domain

enum class Difficulty(val label: String) {
    EASY("Easy"),
    MEDIUM("Medium"),
    HARD("Hard");

    companion object {
        /**
         * Case-insensitive name match, so "hard" gives HARD and unknown text gives null.
         */
        fun fromSchema(value: String): Difficulty? =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
