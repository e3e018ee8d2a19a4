package com.fenlalio.app.ui.quiz

/** How an answer row shows: before a pick, or after it as right, wrong or dimmed. */
internal enum class AnswerState { Idle, Correct, Wrong, Dimmed }
