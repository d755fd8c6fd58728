/*
 * Picks which action buttons to show for a post from п.шаг and the опубликовано flag. The branches
 * are checked in order: download, error, published, waiting or publishing (no buttons), scheduled,
 * then the default edit branch. An error step therefore wins over опубликовано. Each click handler
 * is wrapped in remember, keyed on the values it captures, so it is rebuilt only when one of them
 * changes. Clicks mostly either call п or set one of the caller's MutableState fields, so the
 * caller reacts to the change.
 */
package ru.jalsanix.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PostActionLambda(
    private val п: ПотокГлавной,
    private val onВыбрать: () -> Unit,
    private val подробнее: MutableState<Boolean>,
    private val файлЕсть: Boolean,
    private val играю: MutableState<Boolean>,
    private val спроситьУдаление: MutableState<Boolean>,
    private val опубликовано: Boolean,
    private val ctx: Context,
    private val ждём: Boolean,
    private val черновик: MutableState<String>,
    private val текст: String,
    private val правлю: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        if (п.шаг == ПотокГлавной.Шаг.СКАЧИВАНИЕ) {
            // The pause flag is read once into a local so the button label, the remember key and
            // the lambda all use the same value.
            val пауза = п.пауза
            // Because пауза is a key, a new lambda is built when it flips, so a click never acts
            // on an old pause value.
            КнопкаДействия(if (пауза) "Продолжить" else "Пауза", onНажать = remember(пауза, п) {
                { if (пауза) п.продолжить() else п.поставитьПаузу() }
            })
            КнопкаДействия("Отменить", onНажать = remember(п) { { п.отменить() } })
        } else if (п.шаг == ПотокГлавной.Шаг.ОШИБКА) {
            // onВыбрать is a key, so a new callback from the caller replaces the remembered retry
            // lambda.
            КнопкаДействия("Повторить", главная = true, onНажать = remember(п, onВыбрать) { { п.повторить(onВыбрать) } })
            КнопкаДействия("Подробнее", onНажать = remember(подробнее) { { подробнее.value = true } })
            // Reading играю.value here makes this composable recompose when playback is toggled.
            Второстепенные(п = п, файлЕсть = файлЕсть, играю = играю.value,
                    onПлеер = remember(играю) { { играю.value = !играю.value } },
                    onУдалить = remember(спроситьУдаление) { { спроситьУдаление.value = true } })
        } else if (опубликовано) {
            // With a blank п.пост there is nothing to open, so only the secondary buttons appear.
            if (п.пост.isNotBlank())
                КнопкаДействия("Открыть пост", главная = true,
                        onНажать = remember(ctx, п) { { открытьСсылку(ctx, п.пост) } })
            Второстепенные(п = п, файлЕсть = файлЕсть, играю = играю.value,
                    onПлеер = remember(играю) { { играю.value = !играю.value } },
                    onУдалить = remember(спроситьУдаление) { { спроситьУдаление.value = true } })
        } else if (п.шаг == ПотокГлавной.Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ || п.шаг == ПотокГлавной.Шаг.ПУБЛИКАЦИЯ) {
            // no actions while waiting for confirmation or publishing
        } else if (п.шаг == ПотокГлавной.Шаг.ЗАПЛАНИРОВАНО) {
            // The button is disabled while п.отменяю is true, which blocks repeated cancel calls.
            КнопкаДействия("Отменить", включена = !п.отменяю,
                    главная = true, onНажать = remember(п) { { п.отменитьПлан() } })
        } else {
            // Editing is blocked while either п.пишу or ждём is true.
            val уже = п.пишу || ждём
            // текст is a key, so the lambda always copies the current text into черновик before
            // setting правлю.
            КнопкаДействия("Править", включена = !уже,
                    onНажать = remember(черновик, текст, правлю) {
                        { черновик.value = текст; правлю.value = true }
                    })
            Второстепенные(п = п, файлЕсть = файлЕсть, играю = играю.value,
                    onПлеер = remember(играю) { { играю.value = !играю.value } },
                    onУдалить = remember(спроситьУдаление) { { спроситьУдаление.value = true } })
        }
    }
}
