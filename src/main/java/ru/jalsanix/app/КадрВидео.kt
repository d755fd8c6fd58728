/*
 * Extracts a preview frame from a video URI with MediaMetadataRetriever and keeps up to 20 recent
 * frames in memory, keyed by the URI string. кадр serves cached frames or tries progressively
 * looser frame positions. сохранитьМиниатюру writes that frame as JPEG, забыть evicts one entry,
 * and изФайла decodes a stored thumbnail.
 */
package ru.jalsanix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.util.LinkedHashMap

/** Кадры из видео с небольшим кэшем последних извлечённых кадров. */
object КадрВидео {
    /**
     * Insertion order makes the first key the oldest entry, and a cache hit does not move it.
     */
    private val кэш = LinkedHashMap<String, Bitmap>()
    private const val ПРЕДЕЛ = 20

    fun кадр(ctx: Context, uri: String): Bitmap? {
        if (uri.isBlank()) return null
        кэш[uri]?.let { return it }
        val bitmap = try {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(ctx, Uri.parse(uri))
                // Сначала ключевой кадр около 1 с, затем ближайший к началу, затем любой
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                    retriever.getScaledFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 512, 512)
                else retriever.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC))
                    ?: (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                        retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST, 512, 512)
                    else retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST))
                    ?: retriever.getFrameAtTime()
            } finally {
                retriever.release()
            }
        } catch (e: Exception) {
            // Any failure, such as an unreadable source, yields null, and nothing is cached.
            null
        }
        if (bitmap != null) {
            кэш[uri] = bitmap
            // For example, adding a 21st URI removes the earliest inserted one and leaves 20.
            while (кэш.size > ПРЕДЕЛ) кэш.remove(кэш.keys.first())
        }
        return bitmap
    }

    fun забыть(uri: String) {
        кэш.remove(uri)
    }

    /** Сохраняет кадр видео в JPEG-файл; true — файл записан и не пуст. */
    fun сохранитьМиниатюру(ctx: Context, uri: String, куда: File): Boolean {
        if (uri.isBlank()) return false
        return try {
            val bitmap = кадр(ctx, uri) ?: return false
            куда.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            // A file that is still empty after compress counts as failure.
            куда.length() > 0
        } catch (e: Exception) {
            Log.w("МоиКаналы", "миниатюра не сохранилась: $e")
            false
        }
    }

    /**
     * Returns null for a blank path, a missing or zero-length file, or a decode exception.
     */
    fun изФайла(путь: String): Bitmap? =
        if (путь.isBlank()) null else File(путь).takeIf { it.isFile && it.length() > 0 }
            ?.let { try { BitmapFactory.decodeFile(it.absolutePath) } catch (e: Exception) { null } }
}
