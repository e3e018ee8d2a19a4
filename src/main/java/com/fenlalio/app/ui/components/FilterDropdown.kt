/*
 * Draws a full-width outlined button whose caption comes from the current selection, with a
 * dropdown menu in the same Box that lists every option. The only state held here is the local
 * expanded flag. The button sets it, and both dismissing and picking clear it, so the menu closes
 * after every choice. The selection itself lives with the caller, which passes it in and receives
 * picks through the callback, so the caption changes only when the caller recomposes with a new
 * value.
 */
package com.fenlalio.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A button showing the selected option's text, or [label] when the selection matches no option;
 * when enabled, a tap opens a menu of [options] (key to text) and the picked key goes to
 * [onSelected].
 */
@Composable
fun <T> FilterDropdown(
    label: String,
    selected: T?,
    options: List<Pair<T?, String>>,
    onSelected: (T?) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // remember keeps this flag across recompositions, but it belongs to this call site alone, so
    // each dropdown starts closed and opens and closes on its own.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(
            onClick = { expanded = true },
            enabled = enabled,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            contentPadding = PaddingValues(start = 12.dp, end = 4.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The caption is the text of the first option whose key equals the selection, so a
            // null selection matches an option keyed null. With no match, for example when the
            // list is empty, the label is shown. The weight lets the text fill the space left by
            // the icon and cut off with an ellipsis on one line.
            Text(
                options.firstOrNull { it.first == selected }?.second ?: label,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
        }
        // Tapping outside the menu or pressing back only closes it, and onSelected is not called.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Every option becomes an item, including the one already selected, and picking that
            // one still calls onSelected with its key.
            options.forEach { (key, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        expanded = false
                        onSelected(key)
                    },
                )
            }
        }
    }
}
