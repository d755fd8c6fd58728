/*
 * Draws a numbered variant label for a button, in bold when that variant is active.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Подпись кнопки «Вариант n»: активный вариант — жирным. */
internal class VariantLabelContent(
    private val index: Int,
    private val active: Boolean
) {
    @Composable
    fun RowScope.invoke() {
        // The index is zero-based, so index 0 is shown as "Вариант 1".
        Text(
            text = "Вариант " + (index + 1),
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
