package ru.jalsanix.app

/**
 * Решает, можно ли удалить входной файл после отправки, и составляет строку с причиной
 * и строку для журнала.
 *
 * Статусы канала: waiting / sending / done / error / cancelled / нет_связи / нет_записи.
 */
object ПравилоУдаления {

    // Можно удалить только если статус done И в записи есть настоящая ссылка на пост.
    // Одного статуса недостаточно — нужна ссылка.
    fun можноУдалить(статус: String, пост: String): Boolean {
        val п = пост.trim()
        return статус.trim() == СТАТУС_ПОСТ_В_КАНАЛЕ &&
            (п.startsWith("http://") || п.startsWith("https://"))
    }

    // Почему файл остаётся на телефоне — строка с причиной.
    fun причинаОставить(статус: String, пост: String, подробности: String = ""): String {
        // The colon is added only for non-blank details, so an empty value leaves no stray ": " in
        // the message.
        val подроб = if (подробности.isBlank()) "" else ": $подробности"
        return when (статус.trim()) {
            // A done status reaches this branch only when the link failed the check in
            // можноУдалить. A blank link gets its own message.
            СТАТУС_ПОСТ_В_КАНАЛЕ ->
                if (пост.isBlank())
                    "Канал не подтвердил пост: ссылки на пост нет — файл оставил на телефоне."
                else
                    "Пост не подтверждён — файл оставил на телефоне."
            "error", "cancelled" ->
                "Пост не вышел$подроб — файл оставил на телефоне."
            "waiting", "sending" ->
                "Пост ещё не вышел — файл оставил на телефоне."
            "нет_связи" ->
                "Связи с сервером нет — файл оставил на телефоне."
            "нет_записи" ->
                "Сервер не знает эту запись — файл оставил на телефоне."
            else -> "Пост не подтверждён — файл оставил на телефоне."
        }
    }

    // Строка для журнала: способ, запись, пост и размер в байтах.
    fun строкаЖурнала(способ: String, запись: String, пост: String, байт: Long): String {
        // Anything other than exactly "авто" after trimming, blank included, is logged as manual.
        val метод = if (способ.trim() == "авто") "авто" else "ручное"
        val зап = if (запись.isBlank()) "нет" else запись.trim()
        val п = if (пост.isBlank()) "нет" else пост.trim()
        // A negative size is logged as zero, e.g. -1 gives "0 Б".
        return "$метод · запись $зап · пост $п · ${if (байт < 0) 0L else байт} Б"
    }

    // Способы удаления и статус опубликованного поста.
    const val РУЧНОЕ = "ручное"
    const val АВТО = "авто"
    const val СТАТУС_ПОСТ_В_КАНАЛЕ = "done"
}
