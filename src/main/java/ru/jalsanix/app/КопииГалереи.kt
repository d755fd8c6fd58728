package ru.jalsanix.app

import android.app.RecoverableSecurityException
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log

/** Учёт копий роликов в «Галерее» и их удаление. */
object КопииГалереи {

    private const val PREFS = "pintsave"
    private const val KEY = "копии_в_галерее"
    /** Сколько записей помнить. */
    private const val LIMIT = 50

    data class Запись(val uri: String, val имя: String, val размер: Long)

    data class Итог(
        val освободилось: Long,
        val удалено: Int,
        val осталось: Int,
        /** Системное окно подтверждения удаления, если молча удалить не вышло; null — спрашивать не нужно. */
        val окно: IntentSender?,
    )

    fun все(ctx: Context): List<Запись> =
        разобрать(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty())

    fun запомнить(ctx: Context, uri: String, имя: String, размер: Long) {
        if (uri.isBlank()) return
        /**
         * Dropping the same uri first moves a re-saved record to the end, and takeLast keeps only
         * the 50 most recent.
         */
        save(ctx, (все(ctx).filterNot { it.uri == uri } + Запись(uri, имя, размер)).takeLast(LIMIT))
    }

    fun забыть(ctx: Context, uri: String) =
        save(ctx, все(ctx).filterNot { it.uri == uri })

    fun дляРолика(ctx: Context, имя: String, размер: Long): List<Запись> =
        все(ctx).filter { подходит(it, имя, размер) }

    private fun save(ctx: Context, records: List<Запись>) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, собрать(records)).apply()

    /** Удаляет копии. Что система не дала удалить молча, остаётся в учёте; для него берётся окно
     * из RecoverableSecurityException или, на Android 11+, одно окно createDeleteRequest на все. */
    fun удалить(ctx: Context, записи: List<Запись>): Итог {
        val resolver = ctx.contentResolver
        var freed = 0L
        var deleted = 0
        var window: IntentSender? = null
        val needAsk = mutableListOf<Запись>()

        for (record in записи) {
            val uri = Uri.parse(record.uri)
            try {
                val rows = resolver.delete(uri, null, null)
                // Ничего не удалилось, а запись ещё на месте: удалять придётся с согласия пользователя.
                if (rows <= 0 && hasRow(ctx, uri)) {
                    needAsk += record; continue
                }
                freed += record.размер; deleted++; забыть(ctx, record.uri)
            } catch (e: SecurityException) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    e is RecoverableSecurityException) {
                    // This window covers only its own record. On Android 11+ the combined
                    // request below replaces it.
                    window = e.userAction.actionIntent.intentSender
                }
                needAsk += record
            } catch (e: Exception) {
                Log.w("МоиКаналы", "копия в галерее не удалилась: $e")
                needAsk += record
            }
        }

        // On Android 11+ one request covers every record still pending.
        if (needAsk.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                window = MediaStore.createDeleteRequest(resolver, needAsk.map { Uri.parse(it.uri) })
                    .intentSender
            } catch (e: Exception) { Log.w("МоиКаналы", "окно на удаление не собралось: $e") }
        }
        return Итог(freed, deleted, needAsk.size, window)
    }

    /**
     * A failed query or a null cursor counts as no row.
     */
    private fun hasRow(ctx: Context, uri: Uri): Boolean = try {
        ctx.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
            ?.use { it.moveToFirst() } ?: false
    } catch (e: Exception) { false }

    // ── Разбор, сборка и сравнение без Context. ──

    fun разобрать(сырое: String): List<Запись> =
        сырое.lineSequence().mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null
            val parts = line.split("|")
            if (parts.size < 3) return@mapNotNull null
            // Lines whose size does not parse are skipped. Fields after the third are ignored.
            val size = parts[2].trim().toLongOrNull() ?: return@mapNotNull null
            if (parts[0].isBlank()) return@mapNotNull null
            Запись(parts[0], parts[1], size)
        }.toList()

    fun собрать(записи: List<Запись>): String =
        записи.joinToString("\n") {
            // Разделители в имени заменяются, иначе строка не разберётся обратно.
            val name = it.имя.replace(Regex("[|\\n\\r]"), "_")
            "${it.uri}|$name|${it.размер}"
        }

    /** Совпадают размер (больше нуля) и имя без расширения, суффикса « (N)» и без учёта регистра. */
    fun подходит(з: Запись, имя: String, размер: Long): Boolean {
        // A zero or negative size never matches, so a name alone is never enough.
        if (з.размер <= 0L || размер <= 0L || з.размер != размер) return false
        return база(з.имя) == база(имя)
    }

    fun база(имя: String): String =
        имя.trim().substringBeforeLast('.', имя.trim()).replace(Regex("\\s*\\(\\d+\\)$"), "").trim()
            .lowercase()
}
