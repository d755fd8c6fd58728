/*
 * Defines reusable composable lambdas for the app's UI: a loading placeholder for a lazy list,
 * one-line button labels, and tinted icons. The labels take a RowScope receiver so they can be
 * passed as a button's content. The icons take no receiver, so they fit plain icon slots. Each
 * label uses labelMedium and stays on one line, with an ellipsis when space runs short. Each icon
 * outside the loading card is tinted onSurface.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver lets this be passed straight as a lazy list item's content. The
 * trailing 8 dp spacer sits outside the card and separates it from the next item.
 */
internal val загрузкаЛенты: @Composable LazyItemScope.() -> Unit = {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The description is null because the text beside the icon already tells screen
            // readers that the feed is loading.
            Icon(painter = painterResource(R.drawable.ic_spinner), contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
            Spacer(modifier = Modifier.width(14.dp))
            Text("Загружаем ленту…", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
}
/**
 * Setting softWrap to false and maxLines to 1 keeps the label on one line, so a narrow button
 * truncates it instead of growing taller.
 */
internal val подписьОткрытьНастройки: @Composable RowScope.() -> Unit = {
    Text("Открыть настройки", style = MaterialTheme.typography.labelMedium, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
}
/**
 * Screen readers announce the contentDescription, because this icon carries no text of its own.
 */
internal val значокНастроек: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_settings), contentDescription = "Настройки", tint = MaterialTheme.colorScheme.onSurface)
}
internal val значокДобавитьКанал: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_plus), contentDescription = "Добавить канал", tint = MaterialTheme.colorScheme.onSurface)
}
/**
 * Same single-line, ellipsized label style as подписьОткрытьНастройки; only the argument order
 * differs.
 */
internal val подписьПродолжить: @Composable RowScope.() -> Unit = {
    Text("Продолжить", style = MaterialTheme.typography.labelMedium, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
}
/**
 * Draws the ic_xmark drawable and is announced as "Назад".
 */
internal val значокНазад: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_xmark), contentDescription = "Назад", tint = MaterialTheme.colorScheme.onSurface)
}
/**
 * Uses the same one-line, ellipsized style as the other labels here.
 */
internal val подписьПодключить: @Composable RowScope.() -> Unit = {
    Text("Подключить", style = MaterialTheme.typography.labelMedium, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
}
internal val подписьПроверитьДоступ: @Composable RowScope.() -> Unit = {
    Text("Проверить доступ", style = MaterialTheme.typography.labelMedium, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
}
