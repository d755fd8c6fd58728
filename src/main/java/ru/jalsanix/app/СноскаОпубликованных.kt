package ru.jalsanix.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Footnote emitted as a lazy list item. The 8dp top padding separates it from the item above.
 */
internal val сноскаОпубликованных: @Composable LazyItemScope.() -> Unit = { Text("Записи ведутся с этой версии: то, что вышло раньше, восстановить нечем — ссылки на посты тогда не сохранялись.", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
