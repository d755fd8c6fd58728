/*
 * Draws tappable buttons from Compose primitives and the theme's color scheme. Кнопка maps its
 * style to a background, content and border color, then stacks a rounded background, an optional
 * border and a click handler on a Box that holds an optional icon and a single-line label.
 * КнопкаЗначок shows only an icon and puts its label into accessibility semantics. Sizes, spacing
 * and font values come from Язык.
 */
package ru.jalsanix.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun Кнопка(
    подпись: String,
    style: ВидКнопки = ВидКнопки.Обычная,
    enabled: Boolean = true,
    значок: ImageVector? = null,
    modifier: Modifier = Modifier,
    onНажать: () -> Unit,
) {
    // Each style yields a background, content and border color triple. For example, Опасная gives
    // errorContainer, onErrorContainer and an error border, while Главная gives null as its
    // border, so no outline is drawn.
    val (background, content, border) = when (style) {
        ВидКнопки.Главная -> Triple(
            MaterialTheme.colorScheme.primary,
            MaterialTheme.colorScheme.onPrimary,
            null,
        )
        ВидКнопки.Обычная -> Triple(
            MaterialTheme.colorScheme.surfaceVariant,
            MaterialTheme.colorScheme.onSurface,
            MaterialTheme.colorScheme.outline,
        )
        ВидКнопки.Опасная -> Triple(
            MaterialTheme.colorScheme.errorContainer,
            MaterialTheme.colorScheme.onErrorContainer,
            MaterialTheme.colorScheme.error,
        )
    }
    val shape = RoundedCornerShape(
        size = Язык.Радиус.кнопки,
    )
    // A disabled button keeps its style colors but draws the background at 40% alpha and the label
    // at 60% alpha, with clickable turned off.
    val effectiveBackground: Color = if (enabled) background else background.copy(alpha = 0.4f)
    Box(
        modifier = modifier
            .heightIn(min = Язык.Касание)
            .background(
                color = effectiveBackground,
                shape = shape,
            )
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onНажать,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The Row has the fixed height Язык.Кнопка, while the Box only has a minimum height of
        // Язык.Касание. When the touch target is taller than the row, the Box centers the row
        // inside it.
        Row(
            modifier = Modifier
                .height(Язык.Кнопка)
                .padding(horizontal = Язык.Отступ.поля),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, with no content description, because the label text is what
            // gets read.
            if (значок != null) {
                Icon(
                    imageVector = значок,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = content,
                )
                Spacer(modifier = Modifier.width(Язык.Отступ.внутри))
            }
            Text(
                text = подпись,
                color = if (enabled) content else content.copy(alpha = 0.6f),
                fontSize = Язык.Кегль.подпись,
                fontWeight = Язык.Вес.имя,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * An icon-only button whose square tap area is Язык.Касание on each side, with the smaller
 * Язык.Иконка icon centered inside it.
 */
@Composable
fun КнопкаЗначок(
    значок: ImageVector,
    подпись: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onНажать: () -> Unit,
) {
    Box(
        modifier = modifier
            .size(Язык.Касание)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onНажать,
            )
            .semantics {
                // Because there is no visible text, the label is set as the Box's content
                // description and the Icon is given null. Screen readers then announce подпись
                // once, for the whole button.
                contentDescription = подпись
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = значок,
            contentDescription = null,
            modifier = Modifier.size(Язык.Иконка),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
