package com.fenlalio.app.domain

/**
 * User-selectable study filters; null means no restriction.
 */
data class QuizFilters(
    val category: String? = null,
    val difficulty: Difficulty? = null,
)
