/*
 * Stores one answer to a question; questionId must match an existing question id, and deleting
 * that question also deletes its answer rows.
 */
package com.fenlalio.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "answer_record",
    foreignKeys = [
        ForeignKey(
            entity = QuestionEntity::class,
            parentColumns = ["id"],
            childColumns = ["questionId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("questionId")],
)
/**
 * A uid of 0 lets Room assign the key on insert.
 */
data class AnswerRecordEntity(
    @PrimaryKey(autoGenerate = true) val uid: Long = 0,
    val questionId: String,
    val pickedIndex: Int,
    val correct: Boolean,
    val answeredAt: Long,
)
