package ru.jalsanix.app

import java.util.Locale

/**
 * Отличает ошибку «этой записи больше нет» от любой другой ошибки.
 */
object ОтменаПлана {

    /** True, если текст ошибки говорит, что запись пропала или уже не в очереди. */
    fun записьПропала(сообщение: String): Boolean {
        // Locale.ROOT keeps lowercasing the same on any device locale, so "HTTP 404" still
        // matches.
        val lower = сообщение.lowercase(Locale.ROOT)
        if (lower.contains("нет такой записи")) return true
        if (lower.contains("http 404")) return true
        if (lower.contains("уже не в очереди")) return true
        return false
    }
}
