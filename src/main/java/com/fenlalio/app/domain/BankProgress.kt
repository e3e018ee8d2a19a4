package com.fenlalio.app.domain

/**
 * Progress through a question bank: how many questions have been seen out of the total.
 */
data class BankProgress(val seen: Int, val total: Int) {
    val remaining: Int get() = (total - seen).coerceAtLeast(0)
    /**
     * An empty bank reports 0 instead of dividing by zero; 3 seen of 4 gives 0.75.
     */
    val fraction: Float get() = if (total == 0) 0f else seen.toFloat() / total

    companion object {
        val EMPTY = BankProgress(0, 0)
    }
}
