/*
 * Shows the channel list as a Compose screen and lets the user choose channels with switches. A
 * counter keys a LaunchedEffect, so each increment clears the answer, runs the load on the IO
 * dispatcher, recomputes the selection from the new channels and only then publishes the answer.
 * The answer then picks one of four views: loading, error with a settings link, empty with add
 * buttons, or channels grouped by platform.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalsanix.uikit.ПустойЭкран

/** «Каналы»: каналы с сервера по месседжерам и выбор тех, куда уходят посты. */
@Composable
fun КаналыЭкран(onНастройки: () -> Unit) {
    val ctx = LocalContext.current
    var загрузка by remember { mutableIntStateOf(0) }
    var ответ by remember { mutableStateOf<КаналыМакса.Ответ?>(null) }
    // This is read once when the screen enters composition. Each finished load and each switch
    // toggle replaces it.
    var набор by remember { mutableStateOf(ВыборКаналов.набор(ctx)) }
    LaunchedEffect(загрузка) {
        // A null answer shows the loading view and disables the refresh button until this load
        // finishes.
        ответ = null
        // The call runs on the IO dispatcher, so the main thread that composes the screen is not
        // blocked while it works.
        val новый = withContext(Dispatchers.IO) { ChannelLoadCoroutine(ctx)() }
        // The selection is set before the answer, so when the list appears its switches already
        // reflect the new channels.
        набор = ВыборКаналов.действующий(ctx, новый.каналы)
        ответ = новый
    }
    Column(Modifier.fillMaxSize()) {
        РядДействий(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Incrementing the counter changes the LaunchedEffect key, which cancels any running
            // load and starts a new one.
            КнопкаДействия(Подписи.ОБНОВИТЬ, включена = ответ != null) { загрузка++ }
        }
        // The local copy lets Kotlin smart-cast the delegated state from nullable to non-null in
        // the branches below.
        val о = ответ
        when {
            о == null -> ПустойЭкран("Загружаю каналы…")
            !о.получилось -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(о.ошибка, style = MaterialTheme.typography.titleMedium)
                Text("Доступ к серверу — в настройках, строка «Доступ к серверу».",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(onClick = onНастройки, content = подписьОткрытьНастройки)
            }
            // This view is reached only on success with an empty list. It offers an add button for
            // both platforms, whatever the server returned.
            о.каналы.isEmpty() -> Column(Modifier.padding(16.dp)) {
                Text(КаналыЯдро.ПУСТО, style = MaterialTheme.typography.titleMedium)
                Text(КаналыБоты.ПОДСКАЗКА, style = MaterialTheme.typography.bodySmall)
                for (платформа in listOf(КаналыЯдро.МАКС, КаналыЯдро.ТЕЛЕГРАМ)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(КаналыБоты.подписьБота(платформа), Modifier.weight(1f))
                        IconButton(onClick = { КаналыБоты.открыть(ctx, платформа) }, content = значокДобавитьКанал)
                    }
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
                for (группа in КаналыЯдро.группировать(о.каналы)) {
                    // Group headers are keyed by platform and rows by КаналыЯдро.ключ, so the lazy
                    // list keeps item identity across reloads.
                    item(key = группа.платформа) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(группа.заголовок, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                            IconButton(onClick = { КаналыБоты.открыть(ctx, группа.платформа) }, content = значокДобавитьКанал)
                        }
                    }
                    items(группа.каналы, key = { КаналыЯдро.ключ(it) }) { канал ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            АватарКанала(канал)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(канал.название, style = MaterialTheme.typography.bodyMedium)
                                Text(КаналыЯдро.строкаСостояния(канал), style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // Only channels with админ set can be toggled. The callback ignores
                            // the new checked value and replaces набор with what
                            // ВыборКаналов.переключить returns for this channel and the full list.
                            Switch(
                                checked = КаналыЯдро.отмечен(канал, набор),
                                onCheckedChange = { набор = ВыборКаналов.переключить(ctx, канал, о.каналы) },
                                modifier = Modifier.semantics { contentDescription = канал.название },
                                enabled = канал.админ,
                            )
                        }
                    }
                }
            }
        }
    }
}
