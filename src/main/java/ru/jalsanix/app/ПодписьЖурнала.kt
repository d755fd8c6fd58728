/*
 * Label content for the send-log button in the settings diagnostics row.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * The RowScope receiver lets it fill a TextButton content slot.
 */
internal val подписьОтправитьЖурнал: @Composable RowScope.() -> Unit = {
    Text("Отправить журнал", style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
