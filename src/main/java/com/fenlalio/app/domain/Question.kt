package com.fenlalio.app.domain

/**
 * A single multiple-choice question.
 *
 * Holds no per-user state: progress and answer history are kept separately.
 */
data class Question(
    val id: String,
    val text: String,
    val choices: List<String>,
    /** 0-based index into [choices]. */
    val correctIndex: Int,
    val category: String,
    val difficulty: Difficulty,
    val tags: List<String>,
    val source: String,
) {
    /**
     * Construction throws unless there are exactly four choices and a valid correct index, so
     * correctAnswer cannot fail.
     */
    init {
        require(choices.size == 4) { "question must have exactly 4 choices: $id" }
        require(correctIndex in choices.indices) { "correctIndex out of range: $id" }
    }

    val correctAnswer: String get() = choices[correctIndex]
}
