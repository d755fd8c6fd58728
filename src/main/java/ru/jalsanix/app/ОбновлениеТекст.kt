package ru.jalsanix.app

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import kotlin.math.roundToLong

/**
 * Единое правило русского текста при обновлении.
 */
object ОбновлениеТекст {

    const val БЕЗ_ВЕРСИИ = "Обновление приложения"

    /** Заголовок уведомления — «Обновление <версия>», без версии — «Обновление приложения». */
    fun заголовок(версия: String): String {
        val v = версия.trim()
        // Trimming first makes a whitespace-only version fall back to БЕЗ_ВЕРСИИ.
        return if (v.isBlank()) БЕЗ_ВЕРСИИ else "Обновление $v"
    }

    /** Строка прогресса: «42 % · <размер> · осталось ~N с» (прогресс/статус/пауза). */
    fun прогресс(процент: Int, принято: Long, всего: Long, скоростьБпс: Double, пауза: Boolean): String {
        val части = ArrayList<String>(4)
        if (пауза) части.add("На паузе")
        if (процент < 0) {
            // размер ещё неизвестен — «Начинаю»/«Продолжаю»; если что-то уже есть — хвост по нему
            части.add(if (принято > 0) "Продолжаю" else "Начинаю")
            if (принято > 0 || всего > 0) {
                val хвост = Формат.из(принято, всего)
                // A blank tail is skipped so the joined line never has an empty segment between
                // separators.
                if (хвост.isNotBlank()) части.add(хвост)
            }
        } else {
            части.add("$процент %")
            val хвост = Формат.из(принято, всего)
            if (хвост.isNotBlank()) части.add(хвост)
            // No time estimate is shown while paused.
            if (!пауза) {
                val ост = осталось(всего - принято, скоростьБпс)
                if (ост.isNotBlank()) части.add(ост)
            }
        }
        return части.joinToString(" · ")
    }

    /** Строка статуса/паузы без процентной шкалы: «Пауза · <размер>». */
    fun подпись(принято: Long, всего: Long, скоростьБпс: Double, пауза: Boolean): String {
        val части = ArrayList<String>(3)
        if (пауза) части.add("Пауза")
        val хвост = Формат.из(принято, всего)
        if (хвост.isNotBlank()) части.add(хвост)
        val ост = осталось(всего - принято, скоростьБпс)
        if (!пауза && ост.isNotBlank()) части.add(ост)
        return части.joinToString(" · ")
    }

    /** «осталось ~N с» из остатка байт и скорости. Пусто — если данных нет / больше часа. */
    fun осталось(остатокБайт: Long, скоростьБпс: Double): String {
        // A negative remainder or zero speed gives an empty string, which also avoids dividing by
        // zero.
        if (остатокБайт <= 0 || скоростьБпс <= 0.0) return ""
        // Example: 5_000_000 bytes at 1_000_000 B/s rounds to 5, giving "осталось ~5 с"; 0.4 s
        // rounds to 0.
        val секунды = (остатокБайт / скоростьБпс).roundToLong()
        return when {
            секунды <= 0 -> "осталось меньше секунды"
            секунды > 3600 -> ""
            else -> "осталось ~$секунды с"
        }
    }

    /** Текст ошибки по виду — понятный человеку, без технических деталей. */
    fun ошибка(вид: Вид, код: Int = 0): String = when (вид) {
        Вид.СЕТЬ -> "Нет связи с сервером обновлений"
        Вид.СЕРВЕР -> if (код > 0) "Сервер не отдал файл (код $код)" else "Сервер не отдал файл"
        Вид.НЕПОЛНО -> "Файл скачался не полностью — попробуйте ещё раз"
        Вид.ХЕШ -> "Файл не прошёл проверку целостности — попробуйте ещё раз"
        Вид.МЕСТО -> "На телефоне нет места для обновления"
        Вид.НЕИЗВЕСТНО -> "Не удалось скачать обновление — попробуйте ещё раз"
    }

    /** Подсказка-действие рядом с ошибкой. */
    fun приОшибке(вид: Вид): String = when (вид) {
        Вид.МЕСТО -> "Освободи место и нажми «Повторить»"
        else -> "Нажми «Повторить» — продолжу с того места, где остановилось"
    }

    /** Разбор исключения в вид ошибки (по классу и тексту причины). */
    fun вид(e: Throwable): Вид {
        var причина: Throwable? = e
        while (причина != null) {
            val текст = (причина.message ?: "").lowercase()
            when {
                "enospc" in текст || "no space" in текст -> return Вид.МЕСТО
                причина is UnknownHostException ||
                причина is ConnectException ||
                причина is SocketTimeoutException ||
                причина is NoRouteToHostException ||
                причина is SocketException -> return Вид.СЕТЬ
                // Any other IOException also counts as a network failure; only non-IO throwables
                // with no matching cause reach НЕИЗВЕСТНО.
                причина is IOException -> return Вид.СЕТЬ
            }
            причина = причина.cause
        }
        return Вид.НЕИЗВЕСТНО
    }

    /**
     * Заголовок Range для продолжения скачивания.
     * ужеБайт<=0 → без Range (полный файл).
     */
    fun range(ужеБайт: Long): String = if (ужеБайт > 0) "bytes=$ужеБайт-" else ""

    /** Сервер продолжил с того же места (206), а не прислал файл заново. */
    fun продолжать(кодОтвета: Int): Boolean = кодОтвета == 206

    /** Вид ошибки — для понятных текстов. */
    enum class Вид { СЕТЬ, СЕРВЕР, НЕПОЛНО, ХЕШ, МЕСТО, НЕИЗВЕСТНО }
}
