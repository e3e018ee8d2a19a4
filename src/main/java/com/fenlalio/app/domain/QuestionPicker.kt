package com.fenlalio.app.domain

import kotlin.random.Random

/**
 * Picks the next question to ask: uniformly random over the questions not yet served.
 */
object QuestionPicker {
    const val POOL_SAMPLE_SIZE = 20

    /**
     * A random question whose id is not in [servedIds], or null if every question has been served.
     */
    fun pickUnseen(
        bank: List<Question>,
        servedIds: Set<String>,
        random: Random = Random.Default,
    ): Question? = bank.asSequence()
        .filter { it.id !in servedIds }
        .toList()
        .takeIf { it.isNotEmpty() }
        ?.random(random)

    /** Has the user seen every question of a non-empty bank? Derived from progress, not stored. */
    fun isExhausted(progress: BankProgress): Boolean =
        progress.total > 0 && progress.remaining == 0

    /**
     * Clamps seen to total, so 25 seen of 20 becomes 20 of 20 and the bank counts as exhausted.
     */
    fun progress(totalInBank: Int, seenInBank: Int) = BankProgress(
        seen = seenInBank.coerceAtMost(totalInBank),
        total = totalInBank,
    )
}
