/*
 * Back-button label for RowScope content slots; uses labelLarge, with default wrapping and no line
 * limit.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val подписьНазад: @Composable RowScope.() -> Unit = { Text("← Назад", style = MaterialTheme.typography.labelLarge) }
