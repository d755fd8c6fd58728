/*
 * Draws a small text label for one variant inside a row, bolding it only when that variant is
 * active.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class VariantLabelRow(
    private val index: Int,
    private val active: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Shown number is one-based, so index 0 displays as 1.
        Text(
            "Вариант ${index + 1}",
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
