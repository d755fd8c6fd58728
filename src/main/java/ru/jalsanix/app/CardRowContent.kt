/*
 * Renders one feed row for a video item in Compose. A private body composable draws the preview,
 * title, status, description and its tone, variant and time controls. The public row composable
 * creates the per-item UI state and adds the edit field, publish button, details sheet, delete
 * dialog and the system deletion window. State is passed down as MutableState holders created with
 * remember(п), so both composables read and write the same flags. User actions call methods on the
 * ПотокГлавной item, and the row reads the item's fields to decide what to show.
 */
package ru.jalsanix.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ru.jalsanix.uikit.Диалог
import ru.jalsanix.uikit.КарточкаСтроки
import ru.jalsanix.uikit.Шторка

/**
 * Draws the card body from top to bottom: preview and text column, tone buttons, inline player,
 * variant switcher, publish-time capsules, action row, then save, error and note lines. text is
 * the currently selected variant. uploadingVideo and published come from the caller's step checks.
 * The MutableState parameters are the caller's holders, so a flip made here or inside the action
 * row is seen by СтрокаРолика, which uses editingState to show its edit field.
 */
@Composable
private fun CardRowContent(
    text: String,
    item: ПотокГлавной,
    uploadingVideo: Boolean,
    hasFile: Boolean,
    context: Context,
    published: Boolean,
    playingState: MutableState<Boolean>,
    expandedState: MutableState<Boolean>,
    onSelect: () -> Unit,
    detailsState: MutableState<Boolean>,
    askDeleteState: MutableState<Boolean>,
    draftState: MutableState<String>,
    editingState: MutableState<Boolean>
) {
    // Delegated vars read and write the caller's holders, so a toggle here recomposes every reader
    // of those holders.
    var playing by playingState
    var expanded by expandedState
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            // Слева — превью, оно же кнопка воспроизведения.
            Box(
                Modifier
                    .size(width = 96.dp, height = 62.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = hasFile, onClickLabel = "Играть") {
                        // With no file the clickable is disabled, so playing can only be turned on
                        // when a file exists.
                        playing = !playing
                    },
                contentAlignment = Alignment.Center
            ) {
                ПревьюВидео(item.uri, item.миниатюра, Modifier.fillMaxSize())
                // The play badge shows only while a file exists and the player is closed. Once
                // playing is true the badge hides and the player at the bottom of the card appears
                // instead.
                if (hasFile && !playing) {
                    Box(
                        Modifier
                            .size(26.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .background(Color.Black.copy(alpha = 0.45f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_play),
                            contentDescription = "Играть",
                            modifier = Modifier.size(16.dp),
                            tint = Color.White
                        )
                    }
                }
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column whatever width remains after the 96dp preview and
            // the 10dp spacer.
            Column(Modifier.weight(1f)) {
                // A blank name falls back to a placeholder title, so the first line is never
                // empty.
                Text(
                    text = item.имя.ifBlank { "Видео без названия" },
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (item.источник.isNotBlank()) {
                    Text(
                        text = item.источник,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(2.dp))

                ПодписьЗнака(item)
                СтрокаСостояния(item, hasFile)

                // Пока текста нет, карточка говорит, пишется ли он сейчас.
                if (text.isBlank()) {
                    Spacer(Modifier.height(2.dp))
                    // "Being written" is chosen when the step is ОПИСАНИЕ or the пишу flag is set.
                    // In any other step, a blank text reads as no description yet.
                    Text(
                        text = if (item.шаг == ПотокГлавной.Шаг.ОПИСАНИЕ || item.пишу)
                            "Описание пишется…" else "Описания пока нет",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    Spacer(Modifier.height(2.dp))
                    // Collapsed text is capped at 3 lines with an ellipsis. Tapping flips
                    // expanded, which lifts the cap to Int.MAX_VALUE. Because the holder is keyed
                    // on the item, a different item starts collapsed.
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = if (expanded) Int.MAX_VALUE else 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable(
                            onClickLabel = if (expanded) "Свернуть описание"
                            else "Показать описание целиком"
                        ) { expanded = !expanded }
                    )
                }
            }
        }

        // Переписать описание другим тоном можно, когда оно уже готово или завершилось ошибкой.
        if (text.isNotBlank() &&
            (item.шаг == ПотокГлавной.Шаг.ГОТОВО || item.шаг == ПотокГлавной.Шаг.ОШИБКА)
        ) {
            Spacer(Modifier.height(6.dp))
            // Tone buttons are enabled only when nothing is being written, no publication is
            // running and the description service is alive. For example, if сервисЖив is false,
            // every button is disabled and the notice below is shown.
            val можноПеределать = !item.пишу && !uploadingVideo && item.сервисЖив
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One button is drawn per Тон constant, in declaration order. Each one asks the
                // item for another variant in that tone.
                Описание.Тон.values().forEach { tone ->
                    TextButton(
                        onClick = { item.другойВариант(tone) },
                        modifier = Modifier.height(30.dp),
                        enabled = можноПеределать,
                        shape = CapsuleShape,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                    ) {
                        Text(
                            tone.подпись,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1
                        )
                    }
                }
            }
            if (!item.сервисЖив) {
                Text(
                    "Сервер описаний не отвечает — текст на месте. Кнопки вернутся сами.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // The player needs both flags. If the file disappears, it hides even when playing is still
        // true.
        if (playing && hasFile) {
            Spacer(Modifier.height(8.dp))
            ПлеерКарточки(
                item.uri,
                item.миниатюра,
                hasFile,
                Modifier.fillMaxWidth().clip(CardShape)
            )
        }

        // Переключатель вариантов описания, если их больше одного.
        if (item.варианты.size > 1) {
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Buttons are built by index with 1-based labels, and the selected one is marked
                // with a dot. For example, three variants with выбран = 1 give "1", "● 2", "3".
                item.варианты.forEachIndexed { i, _ ->
                    val selected = i == item.выбран
                    TextButton(
                        onClick = { item.выбрать(i) },
                        modifier = Modifier.height(30.dp),
                        shape = CapsuleShape,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                    ) {
                        Text(
                            if (selected) "● ${i + 1}" else "${i + 1}",
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1
                        )
                    }
                }
            }
        }

        // Время публикации: «сейчас» или выбранное в колесе времени.
        if (item.шаг == ПотокГлавной.Шаг.ГОТОВО) {
            Spacer(Modifier.height(4.dp))
            val когда = Подписи.КОГДА
            // A positive когдаМс means a scheduled time, so capsule 1 is selected. Zero or less
            // selects capsule 0, which means now.
            val текущий = if (item.когдаМс > 0L) 1 else 0
            КапсулыВкладки(
                когда,
                текущий,
                { i: Int ->
                    if (i == 1) {
                        // The time wheel opens at the current когдаМс, and the chosen milliseconds
                        // are written back through задатьВремя.
                        КолесоВремени.открыть(context, item.когдаМс) { ms -> item.задатьВремя(ms) }
                    } else {
                        // Any index other than 1 clears the schedule back to now.
                        item.вернутьсяКСейчас()
                    }
                },
                values = PaddingValues(0.dp)
            )
            if (item.когдаМс > 0L) {
                // The wording is computed from the wall clock read during composition, so it
                // reflects the moment of the last recomposition.
                val слова = Таймер.когдаСловами(item.когдаМс, System.currentTimeMillis())
                Text(
                    слова,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2
                )
            }
        }

        Spacer(Modifier.height(6.dp))
        РядДействий {
            // PostActionLambda is called to build a function, which is invoked at once. It
            // receives the same state holders, so the flags it sets are the ones this card and
            // СтрокаРолика read.
            PostActionLambda(
                item,
                onSelect,
                detailsState,
                hasFile,
                playingState,
                askDeleteState,
                published,
                context,
                uploadingVideo,
                draftState,
                text,
                editingState
            )()
        }

        // Полоса прогресса, пока ролик копируется в галерею.
        if (item.сохраняю) {
            // The indicator has no progress value, so it runs indeterminately while сохраняю is
            // true.
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(CapsuleShape)
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Сохраняю в галерею…",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The error text is shown only in the ОШИБКА step. The access hint is added beneath it
        // when the item says confirmation is needed.
        if (item.шаг == ПотокГлавной.Шаг.ОШИБКА) {
            Spacer(Modifier.height(8.dp))
            Text(
                item.ошибка,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
            // Серверу нужно подтверждение доступа — подсказываем, где его дать.
            if (item.нужноПодтверждение) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Доступ к серверу — в настройках, строка «Доступ к серверу».",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        // The confirmation message appears only after publication, and only when it is not blank.
        if (published && item.подтверждение.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                item.подтверждение,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary
            )
        }
        // The note is shown in any step as long as it is not blank.
        if (item.заметка.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                item.заметка,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * Строка ленты: карточка ролика со своими состояниями (плеер, раскрытый текст, подробности,
 * вопрос об удалении, правка) и тем, что они открывают.
 */
@Composable
fun СтрокаРолика(п: ПотокГлавной, onВыбрать: () -> Unit) {
    val context = LocalContext.current
    // Every holder is keyed on п, so passing a different item object discards the old flags and
    // draft.
    val playingState = remember(п) { mutableStateOf(false) }
    val expandedState = remember(п) { mutableStateOf(false) }
    val detailsState = remember(п) { mutableStateOf(false) }
    val askDeleteState = remember(п) { mutableStateOf(false) }
    val draftState = remember(п) { mutableStateOf("") }
    val editingState = remember(п) { mutableStateOf(false) }
    // getOrNull means an out-of-range выбран, such as -1 or an index past the end, gives an empty
    // text instead of throwing.
    val текст = п.варианты.getOrNull(п.выбран).orEmpty()
    // Publishing counts as uploading only during the ПУБЛИКАЦИЯ step. That value disables the tone
    // buttons in the body.
    val отправляю = п.шаг == ПотокГлавной.Шаг.ПУБЛИКАЦИЯ
    // A file counts as present when the uri is not blank and the item is not marked as deleted.
    // Both the preview click and the player depend on this.
    val файлЕсть = п.uri.isNotBlank() && !п.файлУдалён
    КарточкаСтроки {
        CardRowContent(
            текст, п, отправляю, файлЕсть, context, п.шаг == ПотокГлавной.Шаг.ОПУБЛИКОВАНО,
            playingState, expandedState, onВыбрать, detailsState, askDeleteState, draftState, editingState
        )
        // Editing takes the place of the publish button. The field is bound to draftState, so
        // typing updates the holder directly.
        if (editingState.value) {
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(draftState.value, { draftState.value = it },
                Modifier.fillMaxWidth().semantics { contentDescription = "Текст поста" })
            Row {
                // PostEditLambda is built and invoked the same way as the action row, with the
                // draft and editing holders it works on.
                PostEditLambda(п, draftState, editingState)()
                // Cancel only clears the editing flag. The draft text stays in draftState until
                // the item key changes.
                TextButton(onClick = { editingState.value = false }) { Text(Подписи.ОТМЕНА) }
            }
        } else if (п.шаг == ПотокГлавной.Шаг.ГОТОВО && текст.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            // The publish button appears only when the step is ГОТОВО and there is text. It is
            // disabled while a description is being written.
            КнопкаДействия(п.подписьПубликации(), Modifier.fillMaxWidth(), главная = true,
                включена = !п.пишу) { п.одобрить() }
        }
    }
    // The sheet's visibility follows detailsState, and dismissing the sheet clears that flag.
    Шторка(detailsState.value, { detailsState.value = false }, "Что случилось") {
        // The stage line is shown only when the item names a stage. The reason line falls back to
        // a fixed phrase when the error is blank.
        val этап = п.этапОшибкиСловом()
        if (этап.isNotBlank()) Text("Сорвалось: $этап", style = MaterialTheme.typography.labelMedium)
        Text(п.ошибка.ifBlank { "Причина не записана." }, style = MaterialTheme.typography.bodyMedium)
    }
    // Both dialog buttons clear the flag. On confirm, the flag is cleared first and then the video
    // is deleted.
    if (askDeleteState.value) {
        Диалог(
            "Удалить видео?",
            "Файл «${п.имя}» сотрётся с телефона, карточка уйдёт из ленты.",
            Подписи.УДАЛИТЬ,
            { askDeleteState.value = false; п.удалитьВидео() },
            { askDeleteState.value = false },
            опасно = true,
        )
    }
    // Копию в галерее система удаляет только с согласия в своём окне.
    val окно = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // Only RESULT_OK is reported as consent. Any other result code, including a dismissed
        // window, is passed as false.
        п.послеОкнаУдаления(it.resultCode == android.app.Activity.RESULT_OK)
    }
    // The effect reruns whenever окноУдаления changes. A null value launches nothing, and a new
    // sender is launched once per change of the key.
    LaunchedEffect(п.окноУдаления) {
        п.окноУдаления?.let { окно.launch(IntentSenderRequest.Builder(it).build()) }
    }
}
