/*
 * Shows the stored published posts in a lazy list, with a back button at the top and a footnote at
 * the bottom. Each card shows the name, the channel label, the time, whether the file is still on
 * the phone, and a button that opens the post.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.jalsanix.uikit.КарточкаСтроки

/** «Сделано»: последние опубликованные посты ([Опубликованные]). */
@Composable
fun ОпубликованоЭкран(onНазад: () -> Unit) {
    val ctx = LocalContext.current
    // Read once when the screen enters composition, so the list does not refresh while the screen
    // stays open.
    val записи = remember { Опубликованные.прочитать(ctx) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { TextButton(onClick = onНазад, content = подписьНазад) }
        // Keyed by id. LazyColumn rejects duplicate keys, so each record needs a distinct id.
        items(записи, key = { it.id }) { з ->
            КарточкаСтроки {
                Text(з.имя, style = MaterialTheme.typography.titleSmall)
                // удалён is always false here. File presence is shown on the next line instead.
                Text(УдалениеПослеПубликации.меткаЛенты(з.канал, удалён = false), style = MaterialTheme.typography.labelMedium)
                Text(
                    "${Опубликованные.времяСловами(з.время)} · ${Опубликованные.пометкаФайла(Опубликованные.файлЕсть(ctx, з.uri))}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TextButton(onClick = { открытьСсылку(ctx, з.пост) }, content = подписьОткрытьПост)
            }
        }
        item(content = сноскаОпубликованных)
    }
}
