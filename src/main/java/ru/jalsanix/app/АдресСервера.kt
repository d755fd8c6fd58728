package ru.jalsanix.app

import java.net.URI

/**
 * Адреса своего сервера. Когда задано системное свойство `ru.jalsanix.server`
 * (например `http://127.0.0.1:8085`), адрес берёт из него схему, хост и порт, а путь
 * оставляет свой; без свойства адрес остаётся, как записан.
 */
object АдресСервера {
    const val СВОЙСТВО = "ru.jalsanix.server"

    @JvmStatic
    fun адрес(записанный: String): String {
        val сервер = System.getProperty(СВОЙСТВО)?.trim()?.trimEnd('/').orEmpty()
        if (сервер.isEmpty()) return записанный
        val u = URI(записанный)
        return сервер + u.rawPath.orEmpty() + (u.rawQuery?.let { "?$it" } ?: "")
    }
}
