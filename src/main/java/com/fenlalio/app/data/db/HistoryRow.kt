package com.fenlalio.app.data.db

import androidx.room.Embedded

/** A joined read model: an answer plus its question. */
data class HistoryRow(
    val uid: Long,
    val questionId: String,
    val pickedIndex: Int,
    val correct: Boolean,
    val answeredAt: Long,
    @Embedded val question: QuestionEntity,
)
