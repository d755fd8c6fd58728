package ru.jalsanix.app

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.security.MessageDigest

/**
 * Переключатель «удалять ролик с телефона после публикации» и помощники для ленты.
 * По умолчанию выключено.
 */
object УдалениеПослеПубликации {
    /**
     * The same file Тема uses, so keys in both must not collide.
     */
    private const val PREFS = "pintsave"
    private const val КЛЮЧ = "удалять_после_публикации"

    const val ПОДПИСЬ =
        "После подтверждённой публикации видео удаляется полностью: и из приложения, и из " +
            "галереи. Уже опубликованное раньше не удаляется."

    const val ПРЕДУПРЕЖДЕНИЕ =
        "Файл стирается с телефона навсегда: вернуть его можно только повторным " +
            "скачиванием по той же ссылке. Публикация в канале при этом остаётся."

    fun включено(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(КЛЮЧ, false)

    fun поставить(ctx: Context, вкл: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(КЛЮЧ, вкл).apply()
    }

    /**
     * Размер ролика в байтах: сперва по дескриптору файла, затем по колонке размера.
     * 0 — если сосчитать не вышло.
     */
    fun размер(ctx: Context, uri: String): Long {
        if (uri.isBlank()) return 0
        // Files in Хранилище are measured by it and skip the resolver.
        if (Хранилище.наше(ctx, uri)) return Хранилище.размер(ctx, uri)
        val u = Uri.parse(uri)
        try {
            // A descriptor may report an unknown length as -1. Only a positive length is trusted;
            // otherwise the size column is tried.
            ctx.contentResolver.openAssetFileDescriptor(u, "r")
                ?.use { fd -> if (fd.length > 0) return fd.length }
        } catch (_: Exception) {}
        try {
            // A null size column gives 0, not an exception.
            ctx.contentResolver.query(u, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { c -> return if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0 }
        } catch (_: Exception) {}
        return 0
    }

    /**
     * Короткая стабильная метка ролика: первые 12 hex-символов SHA-256 от [uri].
     * Пусто — если uri пустой или хэш не посчитался.
     */
    fun idРолика(uri: String): String {
        if (uri.isBlank()) return ""
        return try {
            // Deterministic: the same uri string always gives the same id. Two different strings
            // for one file give different ids.
            val hash = MessageDigest.getInstance("SHA-256").digest(uri.toByteArray())
            // 32 digest bytes become 64 hex characters. The first 12 are kept, which covers 6
            // bytes.
            hash.joinToString("") { "%02x".format(it) }.take(12)
        } catch (_: Exception) { "" }
    }

    /** Текст для ленты: куда опубликовано и, если файл стёрт, пометка об этом. */
    fun меткаЛенты(куда: String, удалён: Boolean): String =
        "Опубликовано: ${какНазывается(куда)}" + if (удалён) " · файл удалён" else ""

    /**
     * Путь к файлу ролика на диске. null — если путь узнать не удалось.
     */
    fun путьФайла(ctx: Context, uri: String): String? {
        if (uri.isBlank()) return null
        val u = Uri.parse(uri)
        if (Хранилище.наше(ctx, uri)) return Хранилище.путь(ctx, uri)?.absolutePath
        if (u.scheme != "content") return u.path
        return try {
            // The DATA column may be null or missing for some providers. Both cases end in null.
            ctx.contentResolver.query(u, arrayOf(MediaStore.Video.Media.DATA), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null }
        } catch (_: Exception) { null }
    }

    fun лежитНаДиске(путь: String?): Boolean {
        if (путь.isNullOrBlank()) return false
        // An existing but empty file counts as not on disk.
        return try { val f = File(путь); f.isFile && f.length() > 0 } catch (_: Exception) { false }
    }
}
