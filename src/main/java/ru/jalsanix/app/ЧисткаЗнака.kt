package ru.jalsanix.app

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Отыскивает готовый очищенный файл рядом с исходным.
 */
object ЧисткаЗнака {

    /** uri очищенного соседа ([Хранилище]) либо `""`, если рядом такого файла нет. */
    fun очищенныйРядом(ctx: Context, uri: String): String {
        val source = Хранилище.путь(ctx, uri) ?: return ""
        val folder = source.parentFile ?: return ""
        val name = source.name
        // With no dot in the name, the whole name is the base.
        val base = name.substringBeforeLast('.', name)
        // Имена, под которыми может лежать очищенная копия. Порядок = старшинство.
        val candidates = listOf(
            File(folder, "$base.clean.mp4"),
            File(folder, "$base-clean.mp4"),
            File(folder, "clean-$name"),
        )
        for (candidate in candidates) {
            if (!candidate.isFile || candidate.length() <= 0L) continue
            // Never hand back the source file as its own cleaned copy.
            if (candidate.absolutePath == source.absolutePath) continue
            // The first usable candidate decides the result. If its address fails, "" is returned
            // and later names are not tried.
            return try {
                Хранилище.адрес(ctx, candidate).toString()
            } catch (e: Exception) {
                Log.w("МоиКаналы", "очищенный файл не открылся: $e")
                ""
            }
        }
        return ""
    }
}
