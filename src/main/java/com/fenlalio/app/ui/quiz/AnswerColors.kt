package com.fenlalio.app.ui.quiz

import androidx.compose.ui.graphics.Color

/** Border / fill / letter‑badge colors for an answer. */
internal data class AnswerColors(
    val border: Color,
    val fill: Color,
    val letterBg: Color,
    val letterFg: Color,
)
