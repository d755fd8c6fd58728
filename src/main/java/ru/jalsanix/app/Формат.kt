package ru.jalsanix.app

import java.util.Locale
import kotlin.math.roundToLong

/**
 * Человеко-читаемые размеры и оставшееся время — для прогресса скачивания.
 *
 * Все суммы в байтах. Скорость считается из полученных байт за прошедшее
 * время: нет данных — значит, пустая строка.
 */
object Формат {

    /** 0 Б, 900 Б, 480 КБ, 2,3 МБ, 1,20 ГБ — русские единицы, запятая десятичная. */
    fun мб(байт: Long): String {
        // Zero and negative counts both show as "0 Б", so a bad total never prints a minus sign.
        if (байт <= 0L) return "0 Б"
        if (байт < 1024L) return "$байт Б"
        val kb = байт / 1024.0
        // Kilobytes are rounded to whole numbers, so 491520 bytes becomes "480 КБ".
        if (kb < 1024.0) return "%.0f КБ".format(Locale.ROOT, kb)
        val mb = kb / 1024.0
        // Locale.ROOT always gives a dot, which is then swapped for a comma: 2411725 bytes becomes
        // "2,3 МБ".
        if (mb < 1024.0) return "%.1f МБ".format(Locale.ROOT, mb).replace('.', ',')
        return "%.2f ГБ".format(Locale.ROOT, mb / 1024.0).replace('.', ',')
    }

    /**
     * Оставшееся время в секундах из полученных байт и прошедшего времени.
     * Возвращает пустую строку, если данных мало или скорость нулевая, если
     * остаток больше часа, либо прогресс уже полный.
     */
    fun осталось(принятоБайт: Long, всегоБайт: Long, прошлоМс: Long): String {
        // Requiring at least 500 ms also keeps the division below away from zero.
        if (принятоБайт <= 0L || всегоБайт <= принятоБайт || прошлоМс < 500L) return ""
        val bytesPerSec = принятоБайт * 1000.0 / прошлоМс
        if (bytesPerSec <= 0.0) return ""
        // For example, 1048576 bytes in 2000 ms is 524288 B/s, and 9437184 bytes left gives 18 s.
        val sec = ((всегоБайт - принятоБайт) / bytesPerSec).roundToLong()
        return when {
            sec <= 0L -> "осталось меньше секунды"
            sec > 3600L -> "" // больше часа — не показываем
            else -> "осталось ~$sec с"
        }
    }

    /** «2,3 МБ из 84 МБ» либо просто «2,3 МБ», когда общий размер неизвестен. */
    fun из(принятоБайт: Long, всегоБайт: Long): String = when {
        принятоБайт <= 0L && всегоБайт <= 0L -> ""
        всегоБайт <= 0L -> мб(принятоБайт)
        else -> "${мб(принятоБайт)} из ${мб(всегоБайт)}"
    }
}
