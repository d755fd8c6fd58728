package ru.jalsanix.app

import android.content.Context
import android.content.SharedPreferences

import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Локальный список последних публикаций (не больше [ПРЕДЕЛ] записей) в SharedPreferences.
 *
 * Формат без JSON: одна запись на строку, поля через `|`, текстовые поля URL-кодированы,
 * чтобы `|` и переводы строк внутри значений не ломали разбор.
 */
object Опубликованные {

    const val ПРЕДЕЛ = 200
    private const val PREFS = "kan512"
    private const val PUBLISHED_KEY = "опубликовано"
    private const val SEPARATOR = "|"

    // URL-кодирование текстовых полей: при сбое кодирования поле пустое, при сбое декодирования остаётся как есть
    private fun encode(value: String): String =
        try { URLEncoder.encode(value, "UTF-8") } catch (_: Exception) { "" }

    /**
     * A malformed escape keeps the raw text, so the record is still kept instead of being dropped.
     */
    private fun decode(value: String): String =
        try { URLDecoder.decode(value, "UTF-8") } catch (_: Exception) { value }

    /** Сериализация списка публикаций в строку (одна запись на строку). */
    fun вСтроку(список: List<Запись>): String =
        список.joinToString("\n") { record ->
            listOf(
                encode(record.id),
                encode(record.имя),
                record.время.toString(),
                encode(record.пост),
                encode(record.uri),
                encode(record.миниатюра),
                encode(record.канал),
                record.байт.toString(),
            ).joinToString(SEPARATOR)
        }

    /** Разбор строки `"поле|поле|…"` обратно в список публикаций (строки короче 8 полей пропускаем). */
    fun изСтроки(текст: String): List<Запись> {
        if (текст.isBlank()) return emptyList()
        val out = mutableListOf<Запись>()
        for (line in текст.split("\n")) {
            if (line.isBlank()) continue
            val parts = line.split(SEPARATOR)
            // A line with fewer than 8 fields is skipped whole, and fields past the eighth are
            // ignored.
            if (parts.size < 8) continue
            // A time that fails to parse becomes 0, which времяСловами shows as "время
            // неизвестно".
            val time = parts[2].trim().toLongOrNull() ?: 0L
            val bytes = parts[7].trim().toLongOrNull() ?: 0L
            out.add(
                Запись(
                    id = decode(parts[0]),
                    имя = decode(parts[1]),
                    время = time,
                    пост = decode(parts[3]),
                    uri = decode(parts[4]),
                    миниатюра = decode(parts[5]),
                    канал = decode(parts[6]),
                    байт = bytes,
                )
            )
        }
        return out
    }

    /** Добавить в начало списка, сбрасывая дубль по `id` и обрезая до ПРЕДЕЛ. */
    fun добавить(список: List<Запись>, новая: Запись): List<Запись> {
        // Any older copy with the same id is removed, so one id appears only once and the fresh
        // record comes first.
        val withoutDup = список.filter { it.id != новая.id }
        // If 200 records are stored and the id is new, the list grows to 201 and take drops the
        // oldest one.
        return (listOf(новая) + withoutDup).take(ПРЕДЕЛ)
    }

    /** Формат даты для лейбла: «3 июля, 14:22». Если секунды <= 0, отдаём «время неизвестно». */
    fun времяСловами(секунды: Long): String {
        if (секунды <= 0L) return "время неизвестно"
        return try {
            // Stored time is in seconds and Date wants milliseconds, so 1000 becomes 1_000_000.
            SimpleDateFormat("d MMMM, HH:mm", Locale("ru", "RU")).format(Date(секунды * 1000L))
        } catch (_: Exception) {
            "время неизвестно"
        }
    }

    /** Короткий текстовый лейбл для карточки: есть ли файл в приложении. */
    fun пометкаФайла(файлЕсть: Boolean): String =
        if (файлЕсть) "файл в приложении" else "файл удалён"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun прочитать(ctx: Context): List<Запись> =
        изСтроки(prefs(ctx).getString(PUBLISHED_KEY, "") ?: "")

    fun записать(ctx: Context, список: List<Запись>) {
        // Trimming here keeps the limit even for lists that did not come through добавить.
        prefs(ctx).edit().putString(PUBLISHED_KEY, вСтроку(список.take(ПРЕДЕЛ))).apply()
    }

    /** Запомнить публикацию в начале списка (старая запись с тем же `id` заменяется); пустой пост не сохраняем. */
    @Synchronized
    fun запомнить(ctx: Context, запись: Запись) {
        // A blank post is never stored, so the call does nothing.
        if (запись.пост.isBlank()) return
        // The read, change and write happen under one lock, so two calls at once cannot lose each
        // other's record.
        записать(ctx, добавить(прочитать(ctx), запись))
    }

    fun файлЕсть(ctx: Context, uri: String): Boolean =
        uri.isNotBlank() && Хранилище.есть(ctx, uri)

    /** Запись о публикации. */
    data class Запись(
        val id: String,
        val имя: String,
        val время: Long,        // unix-секунды момента публикации
        val пост: String,
        val uri: String,
        val миниатюра: String,
        val канал: String,
        val байт: Long,         // размер в байтах
    )
}
