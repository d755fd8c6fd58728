/*
 * Shows a Material 3 confirmation dialog built from plain strings and two callbacks, and
 * separately draws a title line with the same color, size and weight as the dialog's own title
 * slot. Both dialog buttons are drawn by Кнопка. A tap outside the dialog or the back action calls
 * the same onОтмена as the cancel button.
 */
package ru.jalsanix.uikit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Диалог(
    заголовок: String,
    текст: String,
    подписьПодтвердить: String,
    onПодтвердить: () -> Unit,
    onОтмена: () -> Unit,
    подписьОтмены: String = "Отмена",
    опасно: Boolean = false,
) {
    // AlertDialog does not hide itself, so the caller must stop showing it inside onОтмена and, if
    // needed, inside onПодтвердить.
    AlertDialog(
        onDismissRequest = onОтмена,
        confirmButton = {
            Кнопка(
                подпись = подписьПодтвердить,
                style = if (опасно) ВидКнопки.Опасная else ВидКнопки.Главная,
                onНажать = onПодтвердить,
            )
        },
        dismissButton = {
            Кнопка(
                подпись = подписьОтмены,
                style = ВидКнопки.Обычная,
                onНажать = onОтмена,
            )
        },
        title = {
            Text(
                text = заголовок,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = Язык.Кегль.секция,
                fontWeight = Язык.Вес.имя,
            )
        },
        text = {
            Text(
                text = текст,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = Язык.Кегль.текст,
            )
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

@Composable
fun ЗаголовокДиалога(
    текст: String,
) {
    // The fillMaxWidth Column lets the title take the full width of its parent, so it can sit
    // apart from AlertDialog's title slot.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = текст,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = Язык.Кегль.секция,
            fontWeight = Язык.Вес.имя,
        )
    }
}
