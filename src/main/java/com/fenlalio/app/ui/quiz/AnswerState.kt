package com.fenlalio.app.ui.quiz

/**
 * Private top-level, so this enum is visible only within this file.
 */
private enum class AnswerState { Idle, Correct, Wrong, Dimmed }
