package ru.jalsanix.app

import java.util.Calendar
import java.util.Locale

/**
 * Время публикации: подписи для экрана и перевод для сервера.
 */
object Таймер {

    const val ЗАПАС_МИН = 15                 // насколько вперёд по умолчанию
    /**
     * Margin for прошло: a time no more than one minute ahead counts as already passed.
     */
    const val ЗАПАС_МС = 60_000L

    private val МЕСЯЦЫ = arrayOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря"
    )

    /**
     * Uses the device time zone, so hours, days and dates are all local.
     */
    private fun календарь(мс: Long): Calendar =
        Calendar.getInstance().apply { timeInMillis = мс }

    /** Час и минута момента времени. */
    fun час(мс: Long): Int = календарь(мс).get(Calendar.HOUR_OF_DAY)
    fun минута(мс: Long): Int = календарь(мс).get(Calendar.MINUTE)

    /** Время дня без даты: «15:00». */
    fun времяСтрокой(мс: Long): String = "%d:%02d".format(Locale.ROOT, час(мс), минута(мс))

    /** Тот же день, что сейчасМс, в заданные час и минуту (с обрезкой до допустимых). */
    fun сегодняВ(час: Int, минута: Int, сейчасМс: Long): Long =
        календарь(сейчасМс).apply {
            set(Calendar.HOUR_OF_DAY, час.coerceIn(0, 23))
            set(Calendar.MINUTE, минута.coerceIn(0, 59))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /** Время по умолчанию: через ЗАПАС_МИН минут, с нулевыми секундами. */
    fun поУмолчанию(сейчасМс: Long): Long =
        календарь(сейчасМс).apply {
            // Seconds are zeroed after adding, so 10:50:40 gives 11:05:00, a little under 15
            // minutes ahead.
            add(Calendar.MINUTE, ЗАПАС_МИН)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /**
     * Подпись кнопки публикации по выбранному времени.
     */
    fun подписьКнопки(мс: Long, сейчасМс: Long): String =
        when {
            // Zero or negative means no time was chosen.
            мс <= 0L -> "Опубликовать"
            // With now at 10:00:00, a choice of 10:01:00 is exactly ЗАПАС_МС ahead and counts as
            // passed.
            прошло(мс, сейчасМс) -> "Опубликовать сейчас"
            else -> "Опубликовать в ${времяСтрокой(мс)}"
        }

    /**
     * «Запланировано на завтра в 10:20» и т.п. Пусто, если время не выбрано.
     */
    fun запланированоСловами(мс: Long, сейчасМс: Long): String {
        if (мс <= 0L) return ""
        val t = времяСтрокой(мс)
        if (прошло(мс, сейчасМс)) return "Время прошло — выйдет сразу"
        // Past times are handled above, so this is 0 or more; 2 and above fall back to a written
        // date.
        val суток = дниМежду(сейчасМс, мс)
        return when (суток) {
            0L -> "Запланировано на сегодня в $t"
            1L -> "Запланировано на завтра в $t"
            else -> "Запланировано на ${датаСловами(мс)} в $t"
        }
    }

    private const val СУТКИ_МС = 24L * 60 * 60 * 1000

    /** «выйдет завтра в 10:20» и т.п. Пусто, если время не выбрано. */
    fun когдаСловами(мс: Long, сейчасМс: Long): String {
        if (мс <= 0L) return ""
        val t = времяСтрокой(мс)
        if (прошло(мс, сейчасМс)) return "$t уже прошло — выйдет сразу"
        val суток = дниМежду(сейчасМс, мс)
        return when (суток) {
            0L -> "выйдет сегодня в $t"
            1L -> "выйдет завтра в $t"
            else -> "выйдет ${датаСловами(мс)} в $t"
        }
    }

    /** Для сервера: unix-секунды. Прошедшее или пустое время — 0, то есть сразу. */
    fun дляСервера(мс: Long, сейчасМс: Long): Long =
        if (мс <= 0L || прошло(мс, сейчасМс)) 0L else мс / 1000L

    /**
     * Сколько ждать до выбранного времени, не меньше нуля.
     */
    fun ждатьМс(мс: Long, сейчасМс: Long): Long =
        if (мс <= 0L) 0L else (мс - сейчасМс).coerceAtLeast(0L)

    /** Сколько полных дней от одного момента до другого, по началам суток. */
    private fun дниМежду(отМс: Long, доМс: Long): Long {
        val от = календарь(отМс).apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        val до = календарь(доМс).apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // Adding half a day before dividing rounds to the nearest day, so a 23- or 25-hour day
        // across a clock change still counts as one: (23 + 12) / 24 = 1.
        return ((до.timeInMillis - от.timeInMillis + 12L * 60 * 60 * 1000) / (24L * 60 * 60 * 1000))
    }

    private fun датаСловами(мс: Long): String {
        val c = календарь(мс)
        // Calendar.MONTH starts at 0, so it indexes МЕСЯЦЫ directly; the names are genitive, as in
        // "5 марта".
        return "${c.get(Calendar.DATE)} ${МЕСЯЦЫ[c.get(Calendar.MONTH)]}"
    }

    /**
     * Время считается прошедшим, если до него осталось не больше ЗАПАС_МС.
     */
    fun прошло(мс: Long, сейчасМс: Long): Boolean = мс > 0L && (мс - сейчасМс) <= ЗАПАС_МС
}
