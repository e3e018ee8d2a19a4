/*
 * Declares the Room database that holds questions and answer records, stores list fields through
 * StringListConverter, and builds it as the file fenlalio.db.
 */
package com.fenlalio.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [QuestionEntity::class, AnswerRecordEntity::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(StringListConverter::class)
abstract class QuizDatabase : RoomDatabase() {
    abstract fun quizDao(): QuizDao

    companion object {
        /**
         * A schema downgrade deletes and recreates the tables instead of failing.
         */
        fun build(context: Context): QuizDatabase =
            Room.databaseBuilder(context, QuizDatabase::class.java, "fenlalio.db")
                .fallbackToDestructiveMigrationOnDowngrade()
                .build()
    }
}
