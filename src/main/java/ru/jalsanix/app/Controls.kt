/*
 * Small Compose building blocks whose colors come from MaterialTheme.colorScheme: a scrollable row
 * of capsule chips for picking one label, a 1dp divider, an 8dp status dot and an outlined icon
 * glyph. The chip row holds no state of its own. It highlights the entry whose index equals
 * selectedIndex and reports taps through onВыбрать, so the caller owns the selection and must pass
 * the new index back for the highlight to move.
 */
package ru.jalsanix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Капсульные вкладки-фильтры. Прокручиваются по горизонтали, если не влезают. */
@Composable
fun КапсулыВкладки(
    варианты: List<String>,
    selectedIndex: Int,
    onВыбрать: (Int) -> Unit,
    modifier: Modifier = Modifier,
    values: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
) {
    // horizontalScroll comes before padding, so the padding scrolls with the chips rather than
    // staying fixed at the row's edges.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(values),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If selectedIndex matches no entry, for example -1 or the list size, every chip is drawn
        // unselected; an empty list gives an empty row.
        варианты.forEachIndexed { i, label ->
            val selected = i == selectedIndex
            // The 44dp minimum keeps each chip a usable touch target; with zero vertical padding,
            // the chip height comes from this minimum rather than from the text.
            val chipModifier = Modifier.heightIn(min = 44.dp)
            val contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
            // Both branches share the modifier, padding, shape and text style, so only the colors
            // differ and the row keeps its layout when the selection changes.
            if (selected) {
                Button(
                    onClick = { onВыбрать(i) },
                    modifier = chipModifier,
                    contentPadding = contentPadding,
                    shape = CapsuleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                ) { Text(label, style = MaterialTheme.typography.labelLarge) }
            } else {
                // Tapping the chip that is already selected still calls onВыбрать with its own
                // index.
                TextButton(
                    onClick = { onВыбрать(i) },
                    modifier = chipModifier,
                    contentPadding = contentPadding,
                    shape = CapsuleShape,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                ) { Text(label, style = MaterialTheme.typography.labelLarge) }
            }
        }
    }
}

/** Тонкий горизонтальный разделитель толщиной 1dp. */
@Composable
fun Разделитель(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier = modifier.fillMaxWidth(),
        thickness = 1.dp,
        color = MaterialTheme.colorScheme.outline,
    )
}

/** Точка статуса: круг 8×8, цвет успеха при true, иначе цвет рамки. */
@Composable
fun ТочкаСтатуса(success: Boolean, modifier: Modifier = Modifier) {
    // The dot has no content, so it draws only its 8dp circular background.
    Box(
        modifier = modifier
            .size(8.dp)
            .background(
                color = if (success) ПлоскиеЦвета.успех else MaterialTheme.colorScheme.outline,
                shape = CircleShape,
            ),
    )
}

/** Глиф: иконка по центру рамки 1dp формы GlyphShape. */
@Composable
fun Глиф(
    iconRes: Int,
    modifier: Modifier = Modifier,
    boxSize: Dp = 36.dp,
    iconSize: Dp = 18.dp,
) {
    Box(
        modifier = modifier
            .size(boxSize)
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline,
                shape = GlyphShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null, so accessibility services do not announce the icon; any
        // spoken label has to come from the surrounding content.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = MaterialTheme.colorScheme.secondary,
        )
    }
}
