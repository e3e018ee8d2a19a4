package com.fenlalio.app.data.db

import androidx.room.TypeConverter

/**
 * Serializes a `List<String>` to a single TEXT column as a `\u001F` (unit-separator)
 * delimited string.
 */
class StringListConverter {

    @TypeConverter
    fun fromList(list: List<String>): String = list.joinToString(SEP)

    @TypeConverter
    fun toList(joined: String): List<String> =
        if (joined.isEmpty()) emptyList() else joined.split(SEP)

    companion object {
        private const val SEP = "\u001F"
    }
}
