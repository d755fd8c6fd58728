/*
 * Draws a full-screen empty state as a column centered both ways, with an optional outline-tinted
 * icon on top, the шаг text in the middle and an optional primary Кнопка below. Spacing, icon
 * size, font size and weight are all taken from Язык.
 */
package ru.jalsanix.uikit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign

@Composable
fun ПустойЭкран(
    шаг: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    buttonText: String? = null,
    onClick: (() -> Unit)? = null
) {
    // Padding is applied after fillMaxSize, so the column fills its parent and the centered
    // content sits inside that inset.
    Column(
        modifier = modifier.fillMaxSize().padding(Язык.Отступ.между),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(Язык.Иконка * 2),
                tint = MaterialTheme.colorScheme.outline
            )
            // Each Spacer sits inside its element's condition, so a missing icon or button leaves
            // no extra gap around the text.
            Spacer(Modifier.height(Язык.Отступ.поля))
        }
        Text(
            text = шаг,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = Язык.Кегль.секция,
            fontWeight = Язык.Вес.имя,
            textAlign = TextAlign.Center
        )
        // The button is shown only when both its label and its action are given
        if (buttonText != null && onClick != null) {
            Spacer(Modifier.height(Язык.Отступ.поля))
            Кнопка(подпись = buttonText, style = ВидКнопки.Главная, onНажать = onClick)
        }
    }
}
