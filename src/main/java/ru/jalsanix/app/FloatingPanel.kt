/*
 * Wraps caller-supplied composable content in a Material 3 Surface with rounded corners and tonal
 * and shadow elevation, then lays it out in a padded, horizontally centred Column.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * «Плавающая» панель: скруглённая поверхность с тенью, внутри которой содержимое
 * выкладывается столбцом с элементами, центрированными по горизонтали.
 */
@Composable
fun ПлавающаяПанель(
    modifier: Modifier = Modifier,
    содержимое: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier goes to the Surface, not the Column, so size and position set by the
    // caller apply to the whole rounded panel.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp,
        shadowElevation = 10.dp,
    ) {
        // The padding sits inside the Surface, so the rounded background extends 12 dp beyond the
        // children at the sides and 8 dp above and below.
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            content = содержимое,
        )
    }
}
