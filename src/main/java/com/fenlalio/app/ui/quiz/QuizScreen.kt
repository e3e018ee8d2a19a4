/*
 * Draws the single-screen quiz UI from a QuizUiState value and reports every user action back
 * through callbacks, so the composables here hold no quiz state of their own. QuizScreen always
 * shows the app bar and filter row, then switches on the state: a spinner while initializing, an
 * error line, the question view, or a results card once the filter is exhausted. The question view
 * runs top to bottom through progress text, a progress bar, the question card, the answer buttons
 * and, once an answer is picked, a feedback banner with a Next button. Answer rows derive their
 * look from pickedIndex and the question's correctIndex.
 */
package com.fenlalio.app.ui.quiz

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.fenlalio.app.domain.BankProgress
import com.fenlalio.app.domain.Difficulty
import com.fenlalio.app.domain.Question
import com.fenlalio.app.domain.SessionScore
import com.fenlalio.app.ui.components.FilterDropdown
import com.fenlalio.app.ui.theme.amberMedium
import com.fenlalio.app.ui.theme.amberSoft
import com.fenlalio.app.ui.theme.bg
import com.fenlalio.app.ui.theme.borderCol
import com.fenlalio.app.ui.theme.correctGreen
import com.fenlalio.app.ui.theme.correctSoft
import com.fenlalio.app.ui.theme.primaryAccent
import com.fenlalio.app.ui.theme.primarySoft
import com.fenlalio.app.ui.theme.textDim
import com.fenlalio.app.ui.theme.wrongRed
import com.fenlalio.app.ui.theme.wrongSoft

/**
 * Stateless entry point: the caller owns the state and the filter and history actions, and
 * recomposes this with a new QuizUiState after each callback, for example after onAnswer(index) it
 * should supply a QuestionReady whose pickedIndex is set.
 */
@Composable
fun QuizScreen(
    state: QuizUiState,
    categories: List<String>,
    onAnswer: (Int) -> Unit,
    onNext: () -> Unit,
    onCategoryChange: (String?) -> Unit,
    onDifficultyChange: (Difficulty?) -> Unit,
    onResetFilters: () -> Unit,
    onClearHistory: () -> Unit,
    onOpenHistory: () -> Unit
) {
    // One scrolling column holds the whole screen, so on a short display the answers and the Next
    // button scroll with the app bar instead of being clipped.
    Column(
        Modifier
            .fillMaxSize()
            .background(bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        AppBar(onOpenHistory)

        Spacer(Modifier.height(4.dp))

        // Filters come from the active session; without one the dropdowns are disabled
        val filters = when (state) {
            is QuizUiState.QuestionReady -> state.filters
            is QuizUiState.Exhausted -> state.filters
            else -> null
        }
        // The dropdowns are enabled only for QuestionReady and Exhausted, the two states that
        // carry filters; during Initializing or Error they show the "All" labels and cannot be
        // opened.
        FilterRow(
            category = filters?.category,
            difficulty = filters?.difficulty,
            categories = categories,
            enabled = filters != null && state !is QuizUiState.Initializing,
            onCategoryChange = onCategoryChange,
            onDifficultyChange = onDifficultyChange
        )

        Spacer(Modifier.height(14.dp))

        // Each of the four QuizUiState cases gets its own content; the app bar and filters above
        // stay in place across all of them.
        when (state) {
            is QuizUiState.Initializing -> {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 64.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = primaryAccent) }
            }

            is QuizUiState.Error -> {
                Text(
                    "Something went wrong: ${state.message}",
                    color = wrongRed,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 32.dp)
                )
            }

            is QuizUiState.QuestionReady -> {
                // The progress text and bar come from state.progress, which counts unseen
                // questions in the current filter, while the score counts this session's answers.
                ProgressRow(state.progress, state.score)
                Spacer(Modifier.height(8.dp))
                ProgressBar(state.progress)
                Spacer(Modifier.height(14.dp))

                QuestionCard(state.question)

                Spacer(Modifier.height(12.dp))

                // Passing pickedIndex is what switches the rows from clickable to the revealed
                // correct and wrong colors.
                AnswersColumn(state.question, state.pickedIndex, onAnswer)

                // Emits nothing until the question is answered, so the Next button cannot appear
                // before a choice is made.
                FeedbackAndNext(state, onNext)

                Spacer(Modifier.height(24.dp))
            }

            is QuizUiState.Exhausted -> {
                // Shown both when the filter matched no questions and when every matching question
                // has been seen; ResultsCard tells the two apart by progress.total.
                ResultsCard(
                    score = state.score,
                    progress = state.progress,
                    remainingOverall = state.remainingOverall,
                    onResetFilters = onResetFilters,
                    onClearHistory = onClearHistory
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun AppBar(onOpenHistory: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Fenlalio", style = MaterialTheme.typography.titleLarge)
        IconButton(
            onClick = onOpenHistory,
            colors = IconButtonDefaults.iconButtonColors(contentColor = textDim)
        ) { Icon(Icons.Default.DateRange, contentDescription = "History") }
    }
}

@Composable
private fun FilterRow(
    category: String?,
    difficulty: Difficulty?,
    categories: List<String>,
    enabled: Boolean,
    onCategoryChange: (String?) -> Unit,
    onDifficultyChange: (Difficulty?) -> Unit
) {
    // Equal weights split the row width evenly between the two dropdowns.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The null entry stands for no category filter, so choosing "All categories" calls
        // onCategoryChange(null); each real category uses its own name as both value and label.
        FilterDropdown(
            label = "All categories",
            selected = category,
            options = listOf<Pair<String?, String>>(null to "All categories") +
                categories.map { it to it },
            onSelected = onCategoryChange,
            enabled = enabled,
            modifier = Modifier.weight(1f)
        )
        // Lists the three difficulty levels shown in DifficultyBadge, preceded by a null entry
        // that clears the difficulty filter.
        FilterDropdown(
            label = "All difficulties",
            selected = difficulty,
            options = listOf<Pair<Difficulty?, String>>(
                null to "All difficulties",
                Difficulty.EASY to Difficulty.EASY.label,
                Difficulty.MEDIUM to Difficulty.MEDIUM.label,
                Difficulty.HARD to Difficulty.HARD.label
            ),
            onSelected = onDifficultyChange,
            enabled = enabled,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun ProgressRow(progress: BankProgress, score: SessionScore) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            "${progress.remaining} of ${progress.total} unseen",
            color = textDim,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "Score ${score.correct}/${score.asked}",
            color = textDim,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun ProgressBar(progress: BankProgress) {
    // The fraction is clamped to 0..1 before drawing, so a value such as 1.2 fills the bar exactly
    // rather than overflowing it.
    LinearProgressIndicator(
        progress = { progress.fraction.coerceIn(0f, 1f) },
        modifier = Modifier
            .fillMaxWidth()
            .height(4.dp),
        color = primaryAccent,
        trackColor = MaterialTheme.colorScheme.outline
    )
}

@Composable
fun QuestionCard(question: Question) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = CardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(Modifier.padding(20.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                CategoryBadge(question.category)
                DifficultyBadge(question.difficulty)
            }
            Spacer(Modifier.height(14.dp))
            Text(question.text, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
fun CategoryBadge(text: String) {
    // Categories all share one fixed color pair, unlike difficulties, which are colored per level.
    Badge(text, primarySoft, Color(0xFF9BA4EC))
}

@Composable
fun DifficultyBadge(difficulty: Difficulty) {
    // The destructured bg here shadows the theme color bg imported at the top, so inside this
    // function bg means the badge background.
    val (bg, fg) = when (difficulty) {
        Difficulty.EASY -> correctSoft to correctGreen
        Difficulty.MEDIUM -> amberSoft to amberMedium
        Difficulty.HARD -> wrongSoft to wrongRed
    }
    Badge(difficulty.label, bg, fg)
}

@Composable
private fun Badge(text: String, background: Color, fg: Color) {
    // A 999.dp corner radius is larger than any badge, and RoundedCornerShape caps it at half the
    // height, giving fully rounded pill ends.
    Box(
        Modifier
            .background(background, RoundedCornerShape(999.dp))
            .padding(horizontal = 9.dp, vertical = 3.dp)
    ) {
        Text(text, color = fg, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun AnswersColumn(
    question: Question,
    pickedIndex: Int?,
    onAnswer: (Int) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Letters come from LETTERS by position, so a question may have at most four choices; a
        // fifth would index past the string and throw.
        question.choices.forEachIndexed { index, choice ->
            val letter = LETTERS[index].toString()
            // The correct check runs before the picked check, so a right answer shows only as
            // Correct. Example: correctIndex 0 and pickedIndex 2 gives A Correct, C Wrong, B and D
            // Dimmed; before any pick every row is Idle.
            val state = when {
                pickedIndex == null -> AnswerState.Idle
                index == question.correctIndex -> AnswerState.Correct
                index == pickedIndex -> AnswerState.Wrong
                else -> AnswerState.Dimmed
            }
            // Every row becomes disabled as soon as any answer is picked, which stops a second
            // answer from being sent for the same question.
            AnswerRow(
                letter = letter,
                text = choice,
                state = state,
                enabled = pickedIndex == null,
                onClick = { onAnswer(index) }
            )
        }
    }
}

@Composable
private fun AnswerRow(
    letter: String,
    text: String,
    state: AnswerState,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Each state maps to a border, fill and letter-chip color set; Correct and Wrong reuse the
    // green and red used by the feedback banner.
    val colors = when (state) {
        AnswerState.Idle -> AnswerColors(
            MaterialTheme.colorScheme.outline, MaterialTheme.colorScheme.surface,
            MaterialTheme.colorScheme.outline, textDim
        )
        AnswerState.Correct -> AnswerColors(correctGreen, correctSoft, correctGreen, bg)
        AnswerState.Wrong -> AnswerColors(wrongRed, wrongSoft, wrongRed, bg)
        AnswerState.Dimmed -> AnswerColors(
            MaterialTheme.colorScheme.outline, MaterialTheme.colorScheme.surface,
            borderCol, textDim
        )
    }
    // Only Dimmed rows fade; Correct and Wrong keep full strength so the revealed answers stand
    // out.
    val contentAlpha = if (state == AnswerState.Dimmed) 0.55f else 1f

    // After a pick all rows are disabled, so the disabled colors are the ones actually drawn; they
    // reuse the state's fill, so the green and red survive the disabled look instead of turning
    // grey.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = AnswerShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = colors.fill,
            contentColor = MaterialTheme.colorScheme.onSurface,
            disabledContainerColor = colors.fill.copy(alpha = contentAlpha),
            disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = contentAlpha)
        ),
        border = BorderStroke(1.dp, colors.border),
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 13.dp)
    ) {
        Box(
            Modifier
                .size(26.dp)
                .background(colors.letterBg, AnswerLetterShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                letter,
                color = colors.letterFg,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.size(12.dp))
        Text(text, modifier = Modifier.weight(1f), textAlign = TextAlign.Start, style = MaterialTheme.typography.bodyMedium)
        // The icon repeats the color cue as a shape; Idle and Dimmed rows carry no icon.
        if (state == AnswerState.Correct) {
            Icon(Icons.Default.Check, null, tint = correctGreen, modifier = Modifier.size(16.dp))
        } else if (state == AnswerState.Wrong) {
            Icon(Icons.Default.Close, null, tint = wrongRed, modifier = Modifier.size(16.dp))
        }
    }
}

/** The correct/incorrect banner plus the Next button, once the question is answered. */
@Composable
private fun FeedbackAndNext(ready: QuizUiState.QuestionReady, onNext: () -> Unit) {
    // Returns before emitting anything, so no spacer or banner takes up room while the question is
    // still open.
    if (!ready.answered) return
    // A null wasCorrect counts as incorrect, so the red banner is shown whenever correctness is
    // unknown.
    val correct = ready.wasCorrect == true
    Spacer(Modifier.height(10.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .background(if (correct) correctSoft else wrongSoft, RoundedCornerShape(10.dp))
            .padding(10.dp),
        contentAlignment = Alignment.Center
    ) {
        // On a wrong answer the banner names the right one from question.correctAnswer, the same
        // choice AnswersColumn highlights green.
        Text(
            if (correct) "Correct answer"
            else "Incorrect — the answer was “${ready.question.correctAnswer}”",
            color = if (correct) correctGreen else wrongRed,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium
        )
    }
    Spacer(Modifier.height(10.dp))
    // Next only calls onNext; loading the following question, or switching to Exhausted, is left
    // to the caller.
    Button(
        onClick = onNext,
        shape = AnswerShape,
        colors = ButtonDefaults.buttonColors(containerColor = primaryAccent),
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(vertical = 13.dp)
    ) { Text("Next") }
}

@Composable
private fun ResultsCard(
    score: SessionScore,
    progress: BankProgress,
    remainingOverall: Int,
    onResetFilters: () -> Unit,
    onClearHistory: () -> Unit
) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = CardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(
            Modifier
                .padding(28.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A total of zero means the filter matched nothing at all, as opposed to everything
            // being seen.
            Text(
                if (progress.total == 0) "No questions match these filters"
                else "You've answered everything here!",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(8.dp))
            // Example: score 8/10, total 10 and remainingOverall 40 gives "Session score 8/10 · 10
            // questions in this filter, all seen." followed by a line saying 40 are still unseen
            // with wider filters.
            Text(
                if (progress.total == 0) "Try widening your filters to find more questions."
                else "Session score ${score.correct}/${score.asked} · ${progress.total} questions in this filter, all seen.\n$remainingOverall still unseen with wider filters.",
                color = textDim,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = onResetFilters,
                shape = AnswerShape,
                colors = ButtonDefaults.buttonColors(containerColor = primaryAccent),
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 13.dp)
            ) { Text("Reset filters") }
            // Clear history is offered only when some questions matched; with an empty filter only
            // Reset filters is shown.
            if (progress.total > 0) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = onClearHistory,
                    shape = AnswerShape,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Clear history") }
            }
        }
    }
}

/**
 * Sets the letter labels for the answer rows and, by its length, the most choices AnswersColumn
 * can label.
 */
private const val LETTERS = "ABCD"

/**
 * The card, answer and letter-chip shapes are kept as shared constants so the buttons and cards
 * keep matching corners.
 */
private val CardShape = RoundedCornerShape(14.dp)
private val AnswerShape = RoundedCornerShape(12.dp)
private val AnswerLetterShape = RoundedCornerShape(7.dp)
