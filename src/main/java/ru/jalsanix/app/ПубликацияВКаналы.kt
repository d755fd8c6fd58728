package ru.jalsanix.app

/** Логика публикации: выбор каналов и итог отправки. */
object ПубликацияВКаналы {

    /** Цель публикации: платформа ("max" или "telegram") и ид канала. */
    data class Цель(val платформа: String, val ид: String) {
        val макс get() = платформа == "max"
        val телеграм get() = платформа == "telegram"
    }

    /** Разбирает сохранённый набор целей ("max|1", "telegram|-100…"). MAX — вперёд. */
    fun цели(набор: Set<String>): List<Цель> {
        val макс = mutableListOf<Цель>()
        val тг = mutableListOf<Цель>()
        for (raw in набор) {
            val sep = raw.indexOf('|')
            // A missing separator or an empty platform skips the entry. Only the first '|' splits,
            // so the id keeps any later ones.
            if (sep <= 0) continue
            val платформа = raw.substring(0, sep)
            val ид = raw.substring(sep + 1)
            if (ид.isBlank()) continue
            when (платформа) {
                "max" -> макс += Цель("max", ид)
                "telegram" -> тг += Цель("telegram", ид)
            }
        }
        // Ids sort as strings, not as numbers. Unknown platforms were dropped, so only MAX and
        // then Telegram remain.
        return макс.sortedBy { it.ид } + тг.sortedBy { it.ид }
    }

    fun вМакс(цели: List<Цель>): Boolean = цели.any { it.макс }

    fun телеграм(цели: List<Цель>): List<Цель> = цели.filter { it.телеграм }

    /** Краткое описание для статуса. */
    fun подпись(цели: List<Цель>): String = when {
        цели.isEmpty() -> ""
        цели.size == 1 -> "в ${КаналыЯдро.платформаСловами(цели[0].платформа)}"
        // Counts of 2 to 4 take the "канала" form; 5 and up fall through to "каналов".
        цели.size in 2..4 -> "в ${цели.size} канала"
        else -> "в ${цели.size} каналов"
    }

    fun максов(цели: List<Цель>): Int = цели.count { it.макс }

    enum class ИтогТг { НЕТ, ВЫШЛО, СМЕШАНО, ЗАПЛАНИРОВАНО }

    /**
     * Итог по числу ушедших публикаций [ушло] и запланированных из них [запланировано].
     */
    fun итогТг(ушло: Int, запланировано: Int): ИтогТг = when {
        ушло <= 0 -> ИтогТг.НЕТ
        запланировано <= 0 -> ИтогТг.ВЫШЛО
        // A scheduled count above the sent total still reads as fully scheduled.
        запланировано >= ушло -> ИтогТг.ЗАПЛАНИРОВАНО
        else -> ИтогТг.СМЕШАНО
    }

    fun адреса(цели: List<Цель>): String =
        цели.joinToString(",") { "${it.платформа}:${it.ид}" }
}
