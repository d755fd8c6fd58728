/*
 * Records reception events both to logcat and to a log file, kept in the app's external files
 * directory or in internal storage when that is missing. Each call of записать builds one
 * timestamped line, trims an oversize file and then appends; удаление routes deletions through it.
 */
package ru.jalsanix.app

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журнал приёма: каждое событие пишется и в logcat (тег МоиКаналы), и в файл журнала на устройстве.
 */
object ЖурналПриёма {
    private const val ФАЙЛ = "приём-журнал.log"
    private const val ПРЕДЕЛ_БАЙТ = 200 * 1024

    @JvmStatic
    fun файл(ctx: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to the internal files directory.
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        if (!dir.exists()) dir.mkdirs()
        return File(dir, ФАЙЛ)
    }

    @JvmStatic
    @Synchronized
    fun записать(ctx: Context, событие: String, подробности: String = "") {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val line = "$stamp · $событие" + if (подробности.isBlank()) "" else " · $подробности"
        Log.i("МоиКаналы", "приём: $line")
        try {
            val file = файл(ctx)
            // The check runs before appending: past 200 KB only the last 200 lines survive, and a
            // failed read empties the file.
            if (file.isFile && file.length() > ПРЕДЕЛ_БАЙТ) {
                // Файл разросся — оставляем только последние 200 строк
                val tail = try { file.readLines().takeLast(200) } catch (e: Exception) { emptyList() }
                file.writeText(tail.joinToString("\n") + "\n")
            }
            file.appendText(line + "\n")
        } catch (e: Exception) {
            Log.w("МоиКаналы", "журнал приёма не записался: $e")
        }
    }

    /** Событие «удалено» — описываем строкой в одном формате с остальными. */
    @JvmStatic
    fun удаление(ctx: Context, способ: String, очередьId: String, пост: String, байт: Long) {
        записать(ctx, "удалено", ПравилоУдаления.строкаЖурнала(способ, очередьId, пост, байт))
    }
}
