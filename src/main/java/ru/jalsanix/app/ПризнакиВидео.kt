/*
 * Decides whether a file is video from three independent clues: a MIME type string, the file
 * name's extension, and the first bytes of its content. Each check answers true, false or null
 * when it cannot tell. общийТип marks catch-all MIME types, so поТипу returns null for them
 * instead of guessing. брать tries the MIME type, then the declared type, then the name, and the
 * first non-null answer wins; the byte check stands apart and брать does not call it.
 */
package ru.jalsanix.app

object ПризнакиВидео {
    private val VIDEO_EXTENSIONS = listOf(
        ".mp4", ".m4v", ".mov", ".webm", ".mkv", ".3gp", ".3g2", ".avi",
        ".ts", ".m2ts", ".mpg", ".mpeg", ".flv", ".wmv", ".mts", ".m2v"
    )

    private val NON_VIDEO_EXTENSIONS = listOf(
        ".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp", ".heic", ".heif", ".svg",
        ".pdf", ".txt", ".doc", ".docx", ".xls", ".xlsx", ".zip", ".rar", ".apk",
        ".mp3", ".m4a", ".aac", ".ogg", ".opus", ".wav", ".flac", ".amr"
    )

    /** Основные бренды ftyp у снимков HEIC/HEIF/AVIF и звука M4A/M4B/M4P — не видео. */
    private val NON_VIDEO_BRANDS = listOf(
        "heic", "heix", "heim", "heis", "mif1", "msf1", "avif", "M4A ", "M4B ", "M4P "
    )

    /**
     * Matching is on the trimmed, lowercased value, so null, blank or " Application/Octet-Stream "
     * all count as generic.
     */
    fun общийТип(тип: String?): Boolean {
        val нормализованный = (тип ?: "").trim().lowercase()
        return нормализованный.isEmpty() ||
            нормализованный == "*/*" ||
            нормализованный == "application/*" ||
            нормализованный == "binary/octet-stream" ||
            нормализованный == "application/octet-stream" ||
            нормализованный == "application/force-download" ||
            нормализованный == "application/download" ||
            нормализованный == "content/unknown"
    }

    /**
     * Exclusions such as pdf, zip, rar, office and apk are checked before the "mp4" and "video"
     * substrings, so "application/zip" is false while "application/mp4" is true.
     */
    fun поТипу(тип: String?): Boolean? {
        val нормализованный = (тип ?: "").trim().lowercase()
        if (общийТип(нормализованный)) return null
        return when {
            нормализованный.startsWith("video/") -> true
            нормализованный.startsWith("image/") -> false
            нормализованный.startsWith("audio/") -> false
            нормализованный.startsWith("text/") -> false
            // Any other top-level type, such as "model/x", is left undecided rather than rejected.
            !нормализованный.startsWith("application/") -> null
            нормализованный.startsWith("application/pdf") -> false
            нормализованный.contains("zip") -> false
            нормализованный.contains("rar") -> false
            нормализованный.contains("msword") -> false
            нормализованный.contains("officedocument") -> false
            нормализованный.contains("vnd.android.package") -> false
            нормализованный.contains("mp4") -> true
            нормализованный.contains("video") -> true
            else -> null
        }
    }

    fun поИмени(имя: String?): Boolean? {
        val нормализованный = (имя ?: "").trim().lowercase()
        if (нормализованный.isEmpty()) return null
        // The extension runs from the last dot, so "clip.final.MP4" gives ".mp4" and true;
        // "README" or "a.bin" give null.
        val индексТочки = нормализованный.lastIndexOf('.')
        if (индексТочки < 0) return null
        val расширение = нормализованный.substring(индексТочки)
        if (VIDEO_EXTENSIONS.contains(расширение)) return true
        if (NON_VIDEO_EXTENSIONS.contains(расширение)) return false
        return null
    }

    // Определяет видео по сигнатуре в начале файла; null, если сигнатура не распознана.
    fun поЗаголовку(б: ByteArray?): Boolean? {
        if (б == null || б.size < 4) return null

        // Kotlin bytes are signed, so masking with 0xFF turns them into 0..255 values that can be
        // compared with hex constants.
        fun b(i: Int): Int = б[i].toInt() and 0xFF
        fun matchesAt(offset: Int, text: String): Boolean {
            // A signature that would run past the end of the array fails instead of throwing,
            // which keeps short buffers safe for every later check.
            if (offset + text.length > б.size) return false
            for (i in text.indices) {
                if ((б[offset + i].toInt() and 0xFF) != text[i].code) return false
            }
            return true
        }

        // MP4/MOV: атомы ISO BMFF после поля размера. Тот же ftyp открывает снимки и звук —
        // их выдаёт основной бренд сразу за ftyp.
        if (matchesAt(4, "ftyp")) return NON_VIDEO_BRANDS.none { matchesAt(8, it) }
        if (matchesAt(4, "moov") || matchesAt(4, "mdat") || matchesAt(4, "wide") || matchesAt(4, "free")) return true
        // Matroska/WebM (EBML)
        if (b(0) == 0x1A && b(1) == 0x45 && b(2) == 0xDF && b(3) == 0xA3) return true
        // A RIFF container with any other form type falls through to the remaining checks.
        if (matchesAt(0, "RIFF") && б.size >= 12) {
            if (matchesAt(8, "AVI ")) return true
            if (matchesAt(8, "WAVE")) return false
        }
        // Байт синхронизации MPEG-TS
        if (b(0) == 0x47 && !matchesAt(0, "GIF8")) return true
        if (b(0) == 0xFF && b(1) == 0xD8 && b(2) == 0xFF) return false
        if (b(0) == 0x89 && matchesAt(1, "PNG")) return false
        if (matchesAt(0, "GIF8")) return false
        if (matchesAt(0, "%PDF")) return false
        if (matchesAt(0, "ID3")) return false
        if (b(0) == 0xFF && (b(1) == 0xFB || b(1) == 0xF3 || b(1) == 0xF2)) return false
        if (b(0) == 0x25 && matchesAt(1, "PDF")) return false

        return null
    }

    // Если ни тип, ни имя не дают ответа, файл считается видео.
    fun брать(тип: String?, заявленный: String?, имя: String?): Boolean {
        // For example, type "application/octet-stream", declared null and name "a.jpg" give null,
        // null and then false.
        val byMime = поТипу(тип)
        if (byMime != null) return byMime
        val byDeclaredMime = поТипу(заявленный)
        if (byDeclaredMime != null) return byDeclaredMime
        val byName = поИмени(имя)
        if (byName != null) return byName
        return true
    }
}
