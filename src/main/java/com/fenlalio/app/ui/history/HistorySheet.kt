/*
 * Shows answered-question history in a modal bottom sheet driven entirely by a HistoryUiState,
 * with a Clear button in the header that only takes effect after a confirmation dialog. Each entry
 * becomes a card through HistoryItem, whose answer sentence comes from answerLine. When there are
 * no entries and nothing is loading, EmptyHistory replaces the list. Paging is pulled by the UI: a
 * trailing loading row calls onLoadMore when it composes, so whoever owns the state must append
 * entries and update canLoadMore and isLoading. The sheet holds only the dialog flag and reports
 * everything else through its callbacks.
 */
package com.fenlalio.app.ui.history

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.fenlalio.app.domain.HistoryEntry
import com.fenlalio.app.ui.quiz.CategoryBadge
import com.fenlalio.app.ui.quiz.DifficultyBadge
import com.fenlalio.app.ui.theme.primaryAccent
import com.fenlalio.app.ui.theme.textDim
import com.fenlalio.app.ui.theme.wrongRed

// ─── Shared shape constants ───────────────────────────────────────────────────
private val SheetShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
/**
 * SheetShape rounds only the top corners, since the sheet rises from the bottom edge, while
 * ItemShape rounds all four corners of each history card.
 */
private val ItemShape  = RoundedCornerShape(12.dp)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistorySheet(
    state: HistoryUiState,
    onDismiss: () -> Unit,
    onLoadMore: () -> Unit,
    onClearHistory: () -> Unit,
) {
    // remember keeps this flag across recompositions but not across a configuration change, so an
    // open confirmation dialog closes if the activity is recreated.
    var confirmClear by remember { mutableStateOf(false) }

    if (confirmClear) {
        // Tapping outside the dialog and pressing Keep both just reset the flag, so onClearHistory
        // runs only from the Clear button. The flag is reset before the callback, so the dialog
        // closes even if the caller keeps the sheet open.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClear = false
                        onClearHistory()
                    },
                ) { Text("Clear", color = wrongRed) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("Keep") }
            },
            title = { Text("Clear History") },
            text  = { Text("This removes all answer history. Flagged questions are kept.") },
        )
    }

    // Dismissal is passed straight to onDismiss, so the caller decides whether the sheet is
    // removed.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = SheetShape,
        containerColor = Color(0xFF0E0F11),
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "History",
                style = MaterialTheme.typography.titleMedium,
            )
            // Disabled whenever entries is empty, including while the first page is still loading,
            // so the dialog cannot be opened with nothing to clear.
            OutlinedButton(
                onClick = { confirmClear = true },
                enabled = state.entries.isNotEmpty(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = wrongRed,
                ),
                border = BorderStroke(1.dp, wrongRed.copy(alpha = 0.35f)),
                contentPadding = PaddingValues(horizontal = 11.dp, vertical = 6.dp),
            ) {
                Text(
                    "Clear",
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.SemiBold
                    ),
                )
            }
        }

        val entries = state.entries

        // The empty message needs both conditions: an empty list during the first load goes to the
        // else branch, which shows just the spinner row because isLoading makes the condition
        // below true.
        if (entries.isEmpty() && !state.isLoading) {
            EmptyHistory()
        } else {
            LazyColumn(
                modifier = Modifier.height(460.dp),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys join the question id and the answer time, so a question answered twice
                // still gets two distinct keys. LazyColumn requires keys to be unique, so two
                // records for one question in the same millisecond would clash.
                items(
                    count = entries.size,
                    key = { index ->
                        "${entries[index].record.questionId}-${entries[index].record.answeredAtEpochMs}"
                    },
                ) { index ->
                    HistoryItem(entry = entries[index])
                }

                // The sentinel row is shown while more pages exist or a load is in progress.
                if (state.canLoadMore || state.isLoading) {
                    item(key = "loading") {
                        // The LaunchedEffect inside is keyed on entries.size. It calls onLoadMore
                        // when the row first composes and again only when the size changes. For
                        // example, with 20 entries the row scrolls into view and triggers one
                        // call. If the page arrives making 40 and the row is still visible, it
                        // fires again. If a load adds nothing, it does not repeat until the row
                        // leaves composition and returns. The callback can also fire while
                        // isLoading is already true.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Trigger next page load when this sentinel composes.
                            LaunchedEffect(entries.size) { onLoadMore() }
                            // The spinner shows whenever the sentinel is present, even before a
                            // load has actually started.
                            CircularProgressIndicator(
                                color = primaryAccent,
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyHistory() {
    Text(
        text = "No questions answered yet.\nYour history will appear here.",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 40.dp),
        textAlign = TextAlign.Center,
        color = textDim,
        style = MaterialTheme.typography.bodySmall,
    )
}

// ─── Individual history item ──────────────────────────────────────────────────

@Composable
private fun HistoryItem(entry: HistoryEntry) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ItemShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outline,
        ),
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Text(
                text = entry.questionText,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.SemiBold
                ),
            )
            Spacer(Modifier.height(5.dp))
            // Dimmed summary of the picked answer, plus the correct one when the pick was wrong.
            Text(
                text = answerLine(entry),
                color = textDim,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CategoryBadge(text = entry.category)
                DifficultyBadge(difficulty = entry.difficulty)
            }
        }
    }
}

/**
 * A null picked or correct text is shown as "?". For a wrong pick of "Paris" with a null correct
 * text, the result is "You answered Paris — correct was ?". A correct pick of "Paris" gives only
 * "You answered Paris".
 */
private fun answerLine(entry: HistoryEntry): AnnotatedString =
    buildAnnotatedString {
        append("You answered ")
        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
            append(entry.pickedText ?: "?")
        }
        // The correct answer is appended only when record.wasCorrect is false. correctText is
        // never read otherwise.
        if (!entry.record.wasCorrect) {
            append(" — correct was ")
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                append(entry.correctText ?: "?")
            }
        }
    }
