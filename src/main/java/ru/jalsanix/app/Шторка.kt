package ru.jalsanix.app

/**
 * Тексты экранов прогресса.
 * Подпись прогресса говорит только про приём и паузу.
 */
object Шторка {

    const val БЕЗ_ИМЕНИ = "Приём видео"
    /**
     * Cut names keep 39 characters plus "…", so a title never exceeds 40.
     */
    const val ПРЕДЕЛ_ИМЕНИ = 40

    /** Заголовок прогресса: «2 видео · имя» либо просто имя. */
    fun заголовок(имя: String, файлов: Int): String {
        val base = имя.trim()
        // The fallback name is not cut and does not count as a trimmed name.
        val short = if (base.isBlank()) БЕЗ_ИМЕНИ else обрезать(base)
        return if (файлов > 1) "$файлов видео · $short" else short
    }

    /**
     * Смешанная сводка под заголовком.
     * [процент] < 0 — проценты неизвестны: показываем, сколько принято.
     * На паузе оставшееся время не показывается.
     */
    fun текст(процент: Int, принятоБайт: Long, всегоБайт: Long, прошлоМс: Long, пауза: Boolean): String =
        buildList {
            // "На паузе" always leads, e.g. "На паузе · 25 % · 2,3 МБ из 84 МБ".
            if (пауза) add("На паузе")
            if (процент < 0) {
                add("Принято · копирую")
                val size = Формат.мб(принятоБайт)
                // Zero bytes would read "0 Б", so the size is left out until something arrives.
                if (принятоБайт > 0) add(size)
            } else {
                add("$процент %")
                val bytes = Формат.из(принятоБайт, всегоБайт)
                if (bytes.isNotBlank()) add(bytes)
                if (!пауза) {
                    val eta = Формат.осталось(принятоБайт, всегоБайт, прошлоМс)
                    if (eta.isNotBlank()) add(eta)
                }
            }
        }.joinToString(" · ")

    /** На паузе предлагаем продолжить; в работе — остановить. */
    fun кнопкаПаузы(пауза: Boolean): String =
        if (пауза) "Продолжить" else "Пауза"

    /** Длинное имя укорачивается до предела с многоточием. */
    private fun обрезать(имя: String): String =
        if (имя.length > ПРЕДЕЛ_ИМЕНИ) имя.substring(0, ПРЕДЕЛ_ИМЕНИ - 1).trimEnd() + "…" else имя
}
