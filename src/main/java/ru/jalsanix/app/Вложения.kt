package ru.jalsanix.app

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Разбор входящего [Intent] и ссылок, проверка видео, имена файлов и
 * короткие подписи.
 */
object Вложения {
    /** Разрешены только схемы content и file. */
    private fun isSupportedScheme(scheme: String?): Boolean {
        // Lowercasing lets «CONTENT» or «File» pass; a missing scheme becomes empty and is
        // rejected.
        val value = scheme.orEmpty().lowercase()
        return value == ContentResolver.SCHEME_CONTENT || value == ContentResolver.SCHEME_FILE
    }

    fun изСтроки(значение: String?): Uri? {
        val text = значение.orEmpty().trim()
        if (text.isEmpty()) return null
        return try {
            Uri.parse(text).takeIf { isSupportedScheme(it.scheme) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Sources are tried in order, and each later one only when nothing was collected so far:
     * ClipData, EXTRA_STREAM as Parcelable, as a string, as a string list, then data. Every link
     * must pass the content/file scheme check, so the result may be empty.
     */
    fun адреса(i: Intent, несколько: Boolean): List<Uri> {
        val uris = mutableListOf<Uri>()
        // Путь №1 — ClipData.
        try {
            i.clipData?.let { clip ->
                for (item in 0 until clip.itemCount) {
                    clip.getItemAt(item).uri?.let { uri ->
                        if (isSupportedScheme(uri.scheme)) {
                            uris.add(uri)
                        }
                    }
                }
            }
        } catch (error: Exception) {
            Log.e("МоиКаналы", "clipData из «Поделиться»: $error")
        }
        // Путь №2 — EXTRA_STREAM как Parcelable; ошибка чтения только пишется
        // в журнал, и разбор идёт дальше.
        if (uris.isEmpty()) {
            try {
                // For multiple items, a missing list falls back to a single Parcelable.
                if (несколько) {
                    val list = i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                    if (list != null) {
                        for (uri in list) if (uri != null && isSupportedScheme(uri.scheme)) uris.add(uri)
                    } else {
                        val one = i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        if (one != null && isSupportedScheme(one.scheme)) uris.add(one)
                    }
                } else {
                    val one = i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    if (one != null && isSupportedScheme(one.scheme)) uris.add(one)
                }
            } catch (error: Exception) {
                Log.w("МоиКаналы", "EXTRA_STREAM не Parcelable: $error")
            }
            if (uris.isEmpty()) {
                // Путь №3 — ссылка строкой.
                val raw = try {
                    i.getStringExtra(Intent.EXTRA_STREAM)
                } catch (_: Exception) {
                    null
                }
                изСтроки(raw)?.let(uris::add)
                // Путь №4 — список строк.
                if (uris.isEmpty()) {
                    try {
                        val list = i.getStringArrayListExtra(Intent.EXTRA_STREAM)
                        list?.forEach { raw ->
                            изСтроки(raw)?.let(uris::add)
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }
        // Путь №5 — data намерения.
        if (uris.isEmpty()) {
            i.data?.takeIf { isSupportedScheme(it.scheme) }?.let(uris::add)
        }
        // distinct keeps the first occurrence, so arrival order survives while repeats from
        // ClipData or lists are dropped.
        return uris.distinct()
    }

    fun оноВидео(resolver: ContentResolver, адрес: Uri, заявленный: String): Boolean {
        return ПризнакиВидео.брать(тип(resolver, адрес), заявленный, имяФайла(resolver, адрес))
    }

    /** Тип содержимого ссылки. Пустая строка, если тип неизвестен или его не удалось получить. */
    fun тип(resolver: ContentResolver, адрес: Uri): String = try {
        resolver.getType(адрес) ?: ""
    } catch (_: Exception) {
        ""
    }

    /**
     * Имя файла. Сначала спрашивается у системы (OpenableColumns.DISPLAY_NAME),
     * затем берётся последний фрагмент пути, если в нём есть точка, и,
     * окончательно, выдумывается «видео_<время>.mp4». Исключения ловятся.
     */
    fun имяФайла(resolver: ContentResolver, адрес: Uri): String {
        try {
            resolver.query(адрес, null, null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) {
                    // Returning from inside use still closes the cursor; a blank display name
                    // falls through to the path.
                    cursor.getString(column)?.takeIf { it.isNotBlank() }?.let { return it }
                }
            }
        } catch (_: Exception) {
        }
        val name = try {
            (адрес.lastPathSegment ?: "").substringAfterLast('/')
        } catch (_: Exception) {
            ""
        }
        // Content links often end in an id: a last segment of «42» has no dot, so a name like
        // «видео_<millis>.mp4» is made up.
        if (name.isBlank() || '.' !in name) return "видео_${System.currentTimeMillis()}.mp4"
        return name
    }

    /**
     * Подпись, которую приложение-источник передало вместе с видео.
     *
     * Берётся EXTRA_SUBJECT, а если его нет — EXTRA_TEXT; из подписи
     * убираются ссылки. Длина ограничена 300 знаками.
     */
    fun подписьОтправителя(i: Intent): String {
        // A present but empty subject still wins over EXTRA_TEXT, and then the result is an empty
        // string.
        val raw = i.getStringExtra(Intent.EXTRA_SUBJECT)
            ?: i.getStringExtra(Intent.EXTRA_TEXT)
        if (raw.isNullOrBlank()) return ""
        return raw
            .replace(Regex("https?://\\S+"), "")
            .trim()
            .take(300)
    }

    /**
     * Короткая сводка пришедшего намерения: действие, тип, число элементов
     * ClipData, наличие EXTRA_STREAM, источник data, флаги и грант на чтение.
     */
    fun сводка(i: Intent?): String {
        if (i == null) return "интента нет"
        return buildString {
            append(i.action ?: "без действия")
            append(" · тип=")
            append(i.type?.takeIf { it.isNotBlank() } ?: "нет")
            append(" · clip=")
            append(try {
                i.clipData?.itemCount ?: 0
            } catch (_: Exception) {
                0
            })
            append(" · STREAM=")
            val hasStream = try {
                i.hasExtra(Intent.EXTRA_STREAM)
            } catch (_: Exception) {
                false
            }
            append(if (hasStream) "да" else "нет")
            // Unlike откуда, a missing data link omits the segment instead of printing «нет».
            getSourceIfPresent(i.data)?.let {
                append(" · data=")
                append(it)
            }
            append(" · флаги=0x")
            // Flags print in hex without padding, e.g. 1 gives «0x1».
            append(Integer.toHexString(i.flags))
            append(" · грант=")
            append(if ((i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) "да" else "нет")
        }
    }

    /**
     * Источник содержимого: authority для content, «файл» для file, иначе
     * схема; «нет» для отсутствующей ссылки.
     */
    fun откуда(uri: Uri?): String {
        if (uri == null) return "нет"
        return when {
            ContentResolver.SCHEME_CONTENT.equals(uri.scheme, ignoreCase = true) ->
                uri.authority ?: ContentResolver.SCHEME_CONTENT
            ContentResolver.SCHEME_FILE.equals(uri.scheme, ignoreCase = true) -> "файл"
            else -> uri.scheme ?: "?"
        }
    }

    private fun getSourceIfPresent(uri: Uri?): String? {
        if (uri == null) return null
        return откуда(uri)
    }
}
