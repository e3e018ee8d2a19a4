package com.fenlalio.app.domain

/**
 * A history row together with the question it was about.
 */
data class HistoryEntry(
    val record: AnswerRecord,
    val questionText: String,
    val choices: List<String>,
    val correctIndex: Int,
    val category: String,
    val difficulty: Difficulty,
) {
    /**
     * Null rather than throwing when the recorded index is outside choices.
     */
    val pickedText: String? get() = choices.getOrNull(record.pickedIndex)
    val correctText: String? get() = choices.getOrNull(correctIndex)
}
