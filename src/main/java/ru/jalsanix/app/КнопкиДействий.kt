/*
 * Small Compose building blocks for action buttons, badges and settings rows, plus a helper that
 * opens a link in another app. Action buttons map a main/plain flag onto the uikit button style
 * and are meant to be placed inside the wrapping action row. Settings rows put a label and an
 * optional description on the left, and either a custom slot or a value text on the right.
 */
package ru.jalsanix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.jalsanix.uikit.ВидКнопки
import ru.jalsanix.uikit.Кнопка

@Composable
fun КнопкаДействия(
    подпись: String,
    modifier: Modifier = Modifier,
    главная: Boolean = false,
    включена: Boolean = true,
    onНажать: () -> Unit,
) {
    Кнопка(
        подпись = подпись,
        style = if (главная) {
            ВидКнопки.Главная
        } else {
            ВидКнопки.Обычная
        },
        enabled = включена,
        modifier = modifier,
        onНажать = onНажать,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun РядДействий(
    modifier: Modifier = Modifier,
    содержимое: @Composable () -> Unit,
) {
    // FlowRow moves children onto a new line when the width runs out, with the same 6dp gap
    // between items and between lines.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        содержимое()
    }
}

fun открытьСсылку(ctx: Context, ссылка: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ссылка))
        // This flag lets the view intent start from a context that is not an Activity, such as the
        // application context, which would otherwise throw.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    } catch (e: Exception) {
        // Any failure, for example no app able to handle the URI or a malformed link, ends in a
        // long Toast; a null exception message falls back to the fixed text.
        Toast.makeText(ctx, "Не открылось: ${e.message ?: "нет приложения для ссылки"}", Toast.LENGTH_LONG).show()
    }
}

@Composable
fun Плашка(текст: String, цвет: Color, modifier: Modifier = Modifier) {
    Box(
        modifier =
            modifier
                .clip(SmallShape)
                .background(цвет.copy(alpha = 0.14f))
                .padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        Text(текст, color = цвет, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun СтрокаНастройки(
    название: String,
    значение: String,
    цвет: Color? = null,
    описание: String = "",
    справа: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight(1f) the text column takes all leftover width, so the right-side content
        // keeps its natural size at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                название,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A blank description, including the empty default, hides this line; цвет tints both
            // it and the value, falling back to onSurfaceVariant.
            if (описание.isNotBlank()) {
                Text(
                    описание,
                    color = цвет ?: MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // When a slot is given it replaces the value text entirely, so значение is not shown.
        if (справа != null) {
            справа()
        } else {
            Text(
                значение,
                color = цвет ?: MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
