/*
 * Loads the channel list from the server in a blocking call and records how it changed against the
 * stored list. загрузить passes the context to Доступ, gets a token, requests the URL with the
 * token as a query parameter, and turns each failure into an Ответ with an empty list and a
 * message. Only a 200 response is parsed through КаналыЯдро. After that, сверить logs appeared and
 * vanished channels to ЖурналПриёма and overwrites the stored list.
 */
package ru.jalsanix.app

import android.content.Context
import android.util.Log
import java.net.URLEncoder

/**
 * Список каналов с сервера.
 */
object КаналыМакса {

    private const val PREFS = "kan581"
    private const val КЛЮЧ_ИЗВЕСТНЫЕ = "известные"

    /**
     * Что вернул сервер: список каналов или причина почему не
     * получилось.
     */
    class Ответ(
        val каналы: List<КаналМакса>,
        val ошибка: String = ""
    ) {
        /**
         * Success depends only on an empty message, so an empty channel list from a 200 response
         * still counts as success.
         */
        val получилось: Boolean get() = ошибка.isEmpty()
    }

    /** Блокирующий запрос — звать только из фонового потока. */
    @JvmStatic
    fun загрузить(ctx: Context): Ответ {
        val старт = System.currentTimeMillis()
        Доступ.контекст(ctx)
        val токен = try {
            Доступ.токен()
        } catch (e: Exception) {
            Log.w("МоиКаналы",
                "каналы: токен не выдан — $e")
            return Ответ(emptyList(),
                "Устройство не подключено")
        }
        // The token is URL-encoded as UTF-8 so characters such as & or + cannot break the query
        // string.
        val url = АдресСервера.адрес("https://server.example/api/pintsave/channels") +
                "?token=" + URLEncoder.encode(токен, "UTF-8")
        val ответ = try {
            Доступ.запросСОтветом(url, null)
        } catch (e: Exception) {
            Log.w("МоиКаналы", "каналы: нет связи — $e")
            return Ответ(emptyList(),
                "Нет связи с сервером")
        }
        // Codes are checked in this order: 401 or 403, then 404, then any other code that is not
        // 200.
        if (ответ.код == 403 || ответ.код == 401) {
            return Ответ(emptyList(),
                "Сервер не принял устройство")
        }
        if (ответ.код == 404) {
            return Ответ(emptyList(),
                "Список каналов ещё не включён на сервере")
        }
        if (ответ.код != 200) {
            return Ответ(emptyList(),
                "Сервер ответил ${ответ.код}")
        }
        val каналы = КаналыЯдро.разобрать(ответ.тело)
        // This runs only after a 200 response, so a failed load never marks stored channels as
        // vanished.
        сверить(ctx, каналы)
        Log.i("МоиКаналы", "каналы: ${каналы.size} шт за " +
                "${System.currentTimeMillis() - старт} мс")
        return Ответ(каналы)
    }

    /**
     * Сверка со знакомым прошлым составом: появившиеся и
     * пропавшие каналы — событиями в журнал.
     */
    @Synchronized
    private fun сверить(ctx: Context,
                         каналы: List<КаналМакса>) {
        // The read, both comparisons and the write all run under the object's lock, so concurrent
        // loads cannot interleave them.
        val известные = известные(ctx)
        for (новый in КаналыЯдро.появились(
                известные, каналы)) {
            ЖурналПриёма.записать(ctx,
                "канал обнаружен", новый.название)
        }
        for (ушёл in КаналыЯдро.пропали(
                известные, каналы)) {
            ЖурналПриёма.записать(ctx,
                "канал пропал", ушёл.название)
        }
        запомнить(ctx, каналы)
    }

    private fun известные(ctx: Context): List<КаналМакса> {
        val строка = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(КЛЮЧ_ИЗВЕСТНЫЕ, "") ?: ""
        if (строка.isBlank()) return emptyList()
        return строка.split("\n").mapNotNull { строкой ->
            // формат без платформы: "id<TAB>название" — читаем оба
            val части = строкой.split("\t")
            // Three fields are platform, id and name, as written by запомнить; a blank platform
            // becomes "max", so a line with an empty first field, id 42 and a name gives platform
            // max and id 42.
            if (части.size >= 3) {
                val платформа = части[0].trim().ifBlank { "max" }
                val id = части[1].trim().toLongOrNull() ?: return@mapNotNull null
                val название = части[2].trim()
                if (название.isBlank()) null
                else КаналМакса(id, название, false, платформа = платформа)
            } else {
                // Two fields are id and name, and the platform is left at the КаналМакса default;
                // a line with a non-numeric id or a blank name is dropped.
                val id = части.getOrNull(0)?.trim()
                    ?.toLongOrNull() ?: return@mapNotNull null
                val название = части.getOrNull(1)?.trim().orEmpty()
                if (название.isBlank()) null
                else КаналМакса(id, название, false)
            }
        }
    }

    private fun запомнить(ctx: Context,
                           каналы: List<КаналМакса>) {
        val строка = каналы.joinToString("\n") {
            "${it.платформа}\t${it.ид}\t${it.название}"
        }
        // apply() commits asynchronously, so the call returns before the write reaches disk.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(КЛЮЧ_ИЗВЕСТНЫЕ, строка).apply()
    }
}
