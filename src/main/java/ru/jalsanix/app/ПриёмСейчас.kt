/*
 * Keeps two small JSON records in private SharedPreferences: an import in progress, written by
 * начать and removed by закончить, and the latest link failure, written by сбой and removed by
 * забытьСбой. Each write replaces whatever was stored under its key, so at most one record of each
 * kind exists. Readers return null when the key is blank, the JSON fails to parse or a required
 * field is empty. Every method catches exceptions and only logs a warning, so callers never see a
 * failure.
 */
package ru.jalsanix.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

object ПриёмСейчас {
    private const val PREFS = "kan544"

    private const val KEY = "приём"
    private const val FAIL_KEY = "сбой_ссылки"

    data class LinkFailure(val имя: String, val ссылка: String, val причина: String, val время: Long) {
        override fun toString() = "Сбой(имя=$имя, ссылка=$ссылка, причина=$причина, время=$время)"
    }

    fun сбой(ctx: Context, имя: String, ссылка: String, причина: String) {
        try {
            val o = JSONObject()
                .put("имя", имя).put("ссылка", ссылка)
                .put("причина", причина).put("время", System.currentTimeMillis())
            prefs(ctx).edit().putString(FAIL_KEY, o.toString()).apply()
        } catch (e: Exception) { Log.w("МоиКаналы", "запись об отказе ссылки не сохранилась: $e") }
    }

    fun прочитатьСбой(ctx: Context): LinkFailure? {
        val s = prefs(ctx).getString(FAIL_KEY, "").orEmpty()
        if (s.isBlank()) return null
        return try {
            val o = JSONObject(s)
            val reason = o.optString("причина", "")
            // A stored failure without a reason counts as none; a blank name falls back to the
            // default label, and other missing fields default to empty text or zero time.
            if (reason.isBlank()) null
            else LinkFailure(
                имя = o.optString("имя", "").ifBlank { "ссылка" },
                ссылка = o.optString("ссылка", ""),
                причина = reason,
                время = o.optLong("время", 0L))
        } catch (e: Exception) { Log.w("МоиКаналы", "запись об отказе ссылки не прочиталась: $e"); null }
    }

    fun забытьСбой(ctx: Context) {
        try { prefs(ctx).edit().remove(FAIL_KEY).apply() }
        catch (e: Exception) { Log.w("МоиКаналы", "запись об отказе ссылки не стёрлась: $e") }
    }

    data class ImportRecord(val имена: List<String>, val всего: Long, val началиМс: Long) {
        fun имяСтрокой(): String {
            val first = имена.firstOrNull().orEmpty().trim()
            return when {
                // The size check comes first, so ["a","b","c"] gives "a (и ещё 2)" even if the
                // first name is blank; only a single blank name gets the fallback label.
                имена.size > 1 -> "$first (и ещё ${имена.size - 1})"
                first.isBlank() -> "Приём видео"
                else -> first
            }
        }

        override fun toString() = "Запись(имена=$имена, всего=$всего, началиМс=$началиМс)"
    }

    fun начать(ctx: Context, имена: List<String>, всего: Long) {
        try {
            val o = JSONObject()
            val arr = JSONArray()
            имена.forEach { arr.put(it) }
            o.put("имена", arr)
            o.put("всего", всего)
            o.put("начали", System.currentTimeMillis())
            prefs(ctx).edit().putString(KEY, o.toString()).apply()
        } catch (e: Exception) { Log.w("МоиКаналы", "запись о начале приёма не сохранилась: $e") }
    }

    fun прочитать(ctx: Context): ImportRecord? {
        val s = prefs(ctx).getString(KEY, "").orEmpty()
        if (s.isBlank()) return null
        return try {
            val o = JSONObject(s)
            val arr = o.optJSONArray("имена") ?: JSONArray()
            val names = buildList { for (i in 0 until arr.length()) add(arr.optString(i, "")) }
            // An empty or missing name array yields null, so every ImportRecord returned holds at
            // least one name; missing entries read as empty strings.
            if (names.isEmpty()) null
            else ImportRecord(names, o.optLong("всего", 0L), o.optLong("начали", 0L))
        } catch (e: Exception) { Log.w("МоиКаналы", "запись о приёме не прочиталась: $e"); null }
    }

    fun закончить(ctx: Context) {
        try { prefs(ctx).edit().remove(KEY).apply() }
        catch (e: Exception) { Log.w("МоиКаналы", "запись о приёме не стёрлась: $e") }
    }

    /**
     * Going through applicationContext binds the preferences to the application rather than to
     * whatever Context the caller passed in.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
