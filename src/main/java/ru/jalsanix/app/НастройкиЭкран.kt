/*
 * Builds the settings screen as one scrolling column with rows for theme, publishing switches,
 * server access, log upload and app update. Switch state lives in remembered local state seeded
 * from stored settings. Each change updates both that state and the stored setting. Turning
 * deletion-after-publishing on goes through a warning dialog first. The update row listens for
 * service broadcasts while the lifecycle owner stays the same, and runs its server check on the IO
 * dispatcher from a composition-bound coroutine.
 */
package ru.jalsanix.app

import android.content.IntentFilter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalsanix.uikit.Диалог

/**
 * The list order is the tab order. The selected tab index maps straight back into this list, so
 * the labels and the stored value stay aligned.
 */
private val ТЕМЫ = listOf("тёмная", "светлая", "как в системе")

/** «Настройки»: тема, каналы публикации, удаление после публикации, доступ к серверу, журнал. */
@Composable
fun НастройкиЭкран(onНазад: () -> Unit) {
    val ctx = LocalContext.current
    // Seeded once when the screen enters composition. After that, the switch and the stored
    // setting are kept in step by the switch's own handler.
    var макс by remember { mutableStateOf(КаналыПубликации.макс(ctx)) }
    var удалять by remember { mutableStateOf(УдалениеПослеПубликации.включено(ctx)) }
    // True while the deletion warning is showing. The удалять switch stays off until the dialog is
    // confirmed.
    var предупредить by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        IconButton(onClick = onНазад, content = ЧастиНастроек.значокНазад)
        Text("Тема", style = MaterialTheme.typography.titleSmall)
        // indexOf returns -1 for a choice that is not in ТЕМЫ, and coerceAtLeast(0) then
        // highlights the first tab.
        КапсулыВкладки(ТЕМЫ.map(Тема::подпись), ТЕМЫ.indexOf(Тема.выбор).coerceAtLeast(0),
            { Тема.поставить(ctx, ТЕМЫ[it]) }, values = PaddingValues(vertical = 8.dp))
        // The local flag and the stored setting change together, so the switch redraws at once.
        СтрокаНастройки("Публикация в Макс", "", справа = {
            Switch(макс, { макс = it; КаналыПубликации.поставитьМакс(ctx, it) },
                Modifier.semantics { contentDescription = "Публикация в Макс" })
        })
        СтрокаНастройки("Публикация в Telegram", "", описание = "выключена", справа = ЧастиНастроек.переключательТелеграма)
        // Switching on only opens the warning. Switching off takes effect and is saved
        // immediately.
        СтрокаНастройки("Удалять после публикации", "", описание = УдалениеПослеПубликации.ПОДПИСЬ, справа = {
            Switch(удалять, { if (it) предупредить = true else { удалять = false; УдалениеПослеПубликации.поставить(ctx, false) } },
                Modifier.semantics { contentDescription = "Удалять после публикации" })
        })
        ДоступКСерверу()
        ЖурналДиагностики()
        ОбновлениеПриложения()
    }
    // Confirming sets the flag and the stored setting. Dismissing only hides the dialog and leaves
    // deletion off.
    if (предупредить) {
        Диалог(
            "Удалять видео после публикации?",
            УдалениеПослеПубликации.ПРЕДУПРЕЖДЕНИЕ,
            "Включить",
            { предупредить = false; удалять = true; УдалениеПослеПубликации.поставить(ctx, true) },
            { предупредить = false },
            опасно = true,
        )
    }
}

/** Строка «Доступ к серверу»: состояние [Устройство] и действия со ссылкой подтверждения. */
@Composable
private fun ДоступКСерверу() {
    val ctx = LocalContext.current
    val сост = Устройство.состояние
    // The deadline text appears only while confirmation is pending and a deadline is known (до >
    // 0). Otherwise it is blank.
    val срок = if (сост.нужноПодтверждение && сост.до > 0) "до ${Привязка.срокСловами(сост.до)} · " +
        Привязка.осталосьСловами(сост.до, System.currentTimeMillis()) else ""
    СтрокаНастройки("Доступ к серверу", Привязка.строкаДоступа(сост.статус),
        if (Привязка.доступРазрешён(сост.статус)) ПлоскиеЦвета.успех else null, срок)
    if (Привязка.нужнаКнопка(сост.статус)) {
        РядДействий {
            // While a request is running (занято), all three link actions are disabled and the
            // main label changes to the requesting text.
            if (сост.нужноПодтверждение) {
                КнопкаДействия(if (сост.занято) Подписи.ЗАПРАШИВАЮ else Подписи.ПОДТВЕРДИТЬ, главная = true,
                    включена = !сост.занято) { Устройство.действовать(ctx, false) }
                // This is the same call as the confirm button, with the flag set to true.
                КнопкаДействия("Скопировать ссылку", включена = !сост.занято) { Устройство.действовать(ctx, true) }
                КнопкаДействия(Подписи.НОВЫЙ_КОД, включена = !сост.занято) { Устройство.новыйКод() }
            } else {
                TextButton(onClick = { Устройство.подключитьЗаново() }, content = ЧастиНастроек.подписьПодключитьЗаново)
            }
            // Disabled while a poll is running, so a second check is not stacked on top of it.
            КнопкаДействия(Подписи.ПРОВЕРИТЬ_СНОВА, включена = !сост.опрос) { Устройство.обновить("настройки") }
        }
    }
    if (сост.сообщение.isNotBlank()) {
        // Shows the error colour when предел is set, and the muted colour otherwise.
        Text(сост.сообщение, style = MaterialTheme.typography.labelSmall,
            color = if (сост.предел) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** «Отправить журнал»: разовая выгрузка; рядом — когда журнал ушёл ([ВыгрузкаЖурнала.состояние]). */
@Composable
private fun ЖурналДиагностики() {
    val ctx = LocalContext.current
    // Observes the one-off work named "журнал-сейчас" as a flow, starting from an empty list.
    val работа by remember { WorkManager.getInstance(ctx).getWorkInfosForUniqueWorkFlow("журнал-сейчас") }
        .collectAsState(emptyList())
    // Keyed on the work list, so the summary is re-read each time that work's state changes.
    val итог = remember(работа) { ВыгрузкаЖурнала.состояние(ctx) }
    СтрокаНастройки("Журнал диагностики", "", описание = итог, справа = {
        TextButton(onClick = { ВыгрузкаЖурнала.отправитьСейчас(ctx) }, content = подписьОтправитьЖурнал)
    })
}

/** Строка обновления: проверка на сервере, новая версия и её закачка ([ОбновлениеСлужба]). */
@Composable
private fun ОбновлениеПриложения() {
    val ctx = LocalContext.current
    val жизнь = LocalLifecycleOwner.current
    // These three holders are handed to the receiver, which writes progress, completion and the
    // final message into them.
    val ход = remember { mutableStateOf(ОбновлениеСлужба.состояние()) }
    val готово = remember { mutableStateOf(false) }
    val итог = remember { mutableStateOf("") }
    // Holds the result of the last successful check. null means there is no newer version or no
    // check has run yet.
    var найдена by remember { mutableStateOf<Updater.Версия?>(null) }
    var ответ by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on the lifecycle owner. A new owner disposes the old receiver and observer and
    // registers fresh ones.
    DisposableEffect(жизнь) {
        val приёмник = UpdateStateReceiver(ход, готово, итог)
        val сигналы = IntentFilter(ОбновлениеСлужба.ACTION_ПРОГРЕСС).apply { addAction(ОбновлениеСлужба.ACTION_ИТОГ) }
        // Registered as not exported, so broadcasts from other apps do not reach it.
        ContextCompat.registerReceiver(ctx, приёмник, сигналы, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Re-reads the service state on each resume, so progress is current when the screen comes
        // back.
        val наблюдатель = LifecycleEventObserver { _, событие ->
            if (событие == Lifecycle.Event.ON_RESUME) ход.value = ОбновлениеСлужба.состояние()
        }
        жизнь.lifecycle.addObserver(наблюдатель)
        ReceiverDisposer(жизнь, наблюдатель, this, ctx, приёмник)
    }
    val с = ход.value
    // Priority order: live progress, then the final message, then the downloaded notice, then the
    // last check answer.
    val описание = when {
        с.идёт -> ОбновлениеТекст.прогресс(с.процент, с.принято, с.всего, 0.0, с.пауза)
        итог.value.isNotBlank() -> итог.value
        готово.value -> "Скачано — установка открыта; она же в уведомлении"
        else -> ответ
    }
    // Only the part of the version string before the first '/' is shown.
    СтрокаНастройки("Обновление", "версия ${Метрики.версия().substringBefore('/')}", описание = описание)
    РядДействий {
        val в = найдена
        // The download button appears only for a found version, when nothing is downloading and no
        // download is ready yet.
        if (в != null && !с.идёт && !готово.value) {
            КнопкаДействия("Скачать ${в.versionName}", главная = true) {
                // Clears the old final message so the description switches to progress.
                итог.value = ""
                ОбновлениеСлужба.запустить(ctx, в)
                // Reads the state right away, so the row shows progress without waiting for the
                // first broadcast.
                ход.value = ОбновлениеСлужба.состояние()
            }
        }
        // Retry appears only after a final message and while nothing is downloading. It clears the
        // message before retrying.
        if (итог.value.isNotBlank() && !с.идёт) КнопкаДействия(Подписи.ПОВТОРИТЬ) { итог.value = ""; ОбновлениеСлужба.повторить(ctx) }
        КнопкаДействия("Проверить обновление", включена = !с.идёт) {
            ответ = "Проверяю…"
            scope.launch {
                // try is used as an expression, so ответ becomes either the result text or the
                // error text.
                ответ = try {
                    найдена = withContext(Dispatchers.IO) { Updater.проверить(ctx) }
                    // A null result means the installed version is the latest.
                    найдена?.let { "Есть версия ${it.versionName} · ${Формат.мб(it.size)}" } ?: "Установлена последняя версия"
                } catch (e: Exception) {
                    "Сервер обновлений не ответил: ${e.message ?: e}"
                }
            }
        }
    }
}
