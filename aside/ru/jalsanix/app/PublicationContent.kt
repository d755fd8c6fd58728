/*
 * Chooses which action buttons to compose for one publication, branching first on status.шаг and
 * then on опубликовано. Clicks either call a method on publication or flip one of the MutableState
 * flags passed in. The caller owns those flags and reacts to them, for example by showing details,
 * a delete prompt or an edit field.
 */
package ru.jalsanix.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Кнопки действий в строке ролика, набор зависит от шага обработки и от того,
 * опубликован ли ролик.
 */
class PublicationContent(
    private val publication: ПотокГлавной,
    private val файлЕсть: Boolean,
    private val опубликовано: Boolean,
    private val ждём: Boolean,
    private val текст: String,
    private val играю: MutableState<Boolean>,
    private val спроситьУдаление: MutableState<Boolean>,
    private val подробнее: MutableState<Boolean>,
    private val черновик: MutableState<String>,
    private val правлю: MutableState<Boolean>,
    private val onВыбрать: () -> Unit,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke() {
        val status = publication
        // СКАЧИВАНИЕ and ОШИБКА are matched before опубликовано is checked, so their buttons show
        // even for a published item; every other step falls through to that check.
        when (status.шаг) {
            ПотокГлавной.Шаг.СКАЧИВАНИЕ -> {
                // Скачивание: пауза/продолжение и отмена.
                val paused = status.пауза
                // paused is read once per composition, so the label and the click action use the
                // same value: the button resumes when labelled Продолжить and pauses otherwise.
                КнопкаДействия(if (paused) "Продолжить" else "Пауза") {
                    if (paused) status.продолжить() else status.поставитьПаузу()
                }
                КнопкаДействия("Отменить") { status.отменить() }
            }
            ПотокГлавной.Шаг.ОШИБКА -> {
                // Ошибка: повтор, подробности и второстепенные действия.
                КнопкаДействия("Повторить", primary = true) { status.повторить(onВыбрать) }
                КнопкаДействия("Подробнее") { подробнее.value = true }
                Второстепенные(status, файлЕсть, играю.value, { играю.value = !играю.value },
                    { спроситьУдаление.value = true })
            }
            else -> if (опубликовано) {
                // После публикации: открыть пост (если он есть) и второстепенные действия.
                if (status.пост.isNotBlank()) {
                    КнопкаДействия("Открыть пост", primary = true) { открытьСсылку(ctx, status.пост) }
                }
                Второстепенные(status, файлЕсть, играю.value, { играю.value = !играю.value },
                    { спроситьУдаление.value = true })
            } else {
                // Ждём решения: опубликовать, править текст или запросить новый вариант.
                // «Править» открывает поле с текущим текстом.
                when (status.шаг) {
                    // шаг is checked again inside the unpublished branch; for these two steps
                    // nothing is composed.
                    ПотокГлавной.Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ,
                    ПотокГлавной.Шаг.ПУБЛИКАЦИЯ -> {
                        // Во время подтверждения и публикации кнопок нет.
                    }
                    else -> {
                        // Publishing needs non-blank текст and пишу false; with blank текст, the
                        // button stays disabled even when ждём is false.
                        val imagePrompt = !status.пишу && текст.isNotBlank()
                        КнопкаДействия("Опубликовать", primary = true, enabled = !ждём && imagePrompt) { status.одобрить() }
                        // Editing is blocked by the same пишу and ждём flags as publishing, but it
                        // does not require текст.
                        КнопкаДействия("Править", enabled = !status.пишу && !ждём) {
                            черновик.value = текст
                            правлю.value = true
                        }
                        // This button ignores ждём and requires файлЕсть instead.
                        КнопкаДействия("Ещё вариант", enabled = !status.пишу && файлЕсть) { status.новыйВариант() }
                        Второстепенные(status, файлЕсть, играю.value, { играю.value = !играю.value },
                            { спроситьУдаление.value = true })
                    }
                }
            }
        }
    }
}
