/*
 * Tallies asked and correct answers for one session.
 */
package com.fenlalio.app.domain

/** Score for the current session. */
data class SessionScore(
    val asked: Int = 0,
    val correct: Int = 0,
) {
    /**
     * Returns a copy with asked plus one, and correct plus one only when right.
     */
    fun withAnswer(wasCorrect: Boolean) = copy(
        asked = asked + 1,
        correct = correct + if (wasCorrect) 1 else 0,
    )
}
