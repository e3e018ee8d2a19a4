package com.fenlalio.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Question-bank row, keyed by its unique id. */
@Entity(tableName = "question")
data class QuestionEntity(
    @PrimaryKey val id: String,
    val question: String,
    val choices: List<String>,
    val correctIndex: Int,
    val category: String,
    val difficulty: String,
    val tags: List<String>,
    val source: String,
)
