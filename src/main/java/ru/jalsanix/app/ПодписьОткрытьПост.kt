/*
 * Label for an open-post action. Its RowScope receiver lets it serve as a button's content.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * softWrap keeps its default, so maxLines = 1 with an ellipsis limits the label to one line.
 */
internal val подписьОткрытьПост: @Composable RowScope.() -> Unit = { Text("Открыть пост", style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis) }
