package ru.jalsanix.app

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Ответы сервера как простые значения: объект — Map, массив — List, null — null. */
object Json {

    /** Весь текст как JSON-значение; не JSON — null. */
    @JvmStatic
    fun разобрать(текст: String?): Any? =
        try { простое(JSONTokener(текст).nextValue()) } catch (e: Exception) { null }

    /** Текст как объект; всё, что не объект, — пустой. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun объект(текст: String?): Map<String, Any?> = разобрать(текст) as? Map<String, Any?> ?: emptyMap()

    /** Строковое поле; число или да/нет — их запись, нет поля — пусто. */
    @JvmStatic
    fun строка(поля: Map<String, Any?>, ключ: String): String = when (val v = поля[ключ]) {
        is String -> v
        is Number, is Boolean -> v.toString()
        else -> ""
    }

    /** Числовое поле (или число строкой); иначе 0. */
    @JvmStatic
    fun число(поля: Map<String, Any?>, ключ: String): Long = when (val v = поля[ключ]) {
        is Number -> v.toLong()
        is String -> v.trim().toLongOrNull() ?: 0L
        else -> 0L
    }

    private fun простое(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { простое(v.opt(it)) }
        is JSONArray -> (0 until v.length()).map { простое(v.opt(it)) }
        JSONObject.NULL -> null
        else -> v
    }
}
