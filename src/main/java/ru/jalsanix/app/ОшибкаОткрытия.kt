package ru.jalsanix.app

import java.util.Locale

/**
 * Общие тексты ошибок при открытии файла и перевод сообщения об ошибке в короткий текст для пользователя.
 */
object ОшибкаОткрытия {

    const val МАЛО_МЕСТА: String = "на телефоне мало места"

    const val НЕ_ЧИТАЕТСЯ: String = "файл не читается напрямую"

    const val НЕТ_ДОСТУПА: String = "нет доступа к файлу"

    const val ФАЙЛА_НЕТ: String = "файла больше нет"

    /**
     * Короткое сообщение пользователю по тексту ошибки. `схема` и `файлЕсть` отличают
     * «файла нет» от «файл есть, но не читается напрямую» для `file`-URI.
     */
    fun текст(схема: String, файлЕсть: Boolean, сообщение: String): String {
        // Lowercasing lets "ENOENT", "EACCES" and "No space" match too.
        val m = сообщение.lowercase(Locale.ROOT)
        // The first match wins, so a message that mentions both space and permission gives
        // МАЛО_МЕСТА. A blank message gives НЕТ_ДОСТУПА.
        return when {
            m.contains("space") -> МАЛО_МЕСТА
            m.contains("eacces") || m.contains("permission") -> НЕТ_ДОСТУПА
            (m.contains("no such file") || m.contains("enoent")) ->
                if (схема == "file" && файлЕсть) НЕ_ЧИТАЕТСЯ else ФАЙЛА_НЕТ
            // остальное отдаём как пришло, укоротив до 120 символов
            m.isNotBlank() -> сообщение.take(120)
            else -> НЕТ_ДОСТУПА
        }
    }
}
