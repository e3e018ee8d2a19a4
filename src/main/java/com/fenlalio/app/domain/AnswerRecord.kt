package com.fenlalio.app.domain

/** One recorded answer to a question. */
data class AnswerRecord(
    val questionId: String,
    val pickedIndex: Int,
    val wasCorrect: Boolean,
    val answeredAtEpochMs: Long,
)
