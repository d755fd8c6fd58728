package ru.jalsanix.app

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * Достаёт из текста ссылки и проверяет, похож ли скачанный файл на ролик.
 */
object СсылкаПриёма {

    // Знаки препинания, которые в тексте прилипают к концу ссылки.
    private const val ХВОСТЫ = ".,;:!?)]}»\"'><"

    const val НЕ_РОЛИК = "Ссылка не дала видео: сервер прислал страницу, а не ролик. Попробуйте ещё раз позже."

    /** http(s)-ссылка до первого пробела, кавычки или угловой скобки. */
    private val ШАБЛОН: Pattern = Pattern.compile("(?i)https?://[^\\s\"'<>«»]+")

    /** Строковое поле detail/error/message/reason в JSON-теле ответа. */
    private val ИЗ_ТЕЛА: Pattern =
        Pattern.compile("\"(?:detail|error|message|reason)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")

    /** Все годные ссылки из текста, в порядке появления. */
    fun все(текст: String?): List<String> {
        // Null or blank text gives an empty list without running the pattern.
        if (текст.isNullOrBlank()) return emptyList()
        val найденные = mutableListOf<String>()
        val m = ШАБЛОН.matcher(текст)
        while (m.find()) {
            // The pattern stops at spaces, quotes and angle brackets; годная then trims trailing
            // punctuation and drops failing candidates, so the list can be shorter than the number
            // of matches.
            годная(m.group())?.let { найденные.add(it) }
        }
        return найденные
    }

    /** Сколько в тексте годных ссылок. */
    fun сколько(текст: String?): Int = все(текст).size

    /** Первая годная ссылка из текста или null. */
    fun найти(текст: String?): String? = все(текст).firstOrNull()

    /**
     * Чистит ссылку от хвостовых знаков препинания и возвращает её, если это http(s)-ссылка
     * с нормальным хостом; иначе null.
     */
    fun годная(ссылка: String?): String? {
        var s = ссылка?.trim().orEmpty()
        if (s.isEmpty()) return null
        // Срезаем прилипшие к концу знаки препинания.
        while (s.isNotEmpty() && ХВОСТЫ.indexOf(s.last()) >= 0) {
            s = s.dropLast(1)
        }
        if (s.isEmpty() || ' ' in s) return null
        // java.net.URI throws on illegal characters; any parse failure means the text is not a
        // link.
        val uri = try { URI(s) } catch (e: Exception) { return null }
        val scheme = (uri.scheme ?: "").lowercase()
        if (scheme != "http" && scheme != "https") return null
        // URI leaves host null when the authority cannot be read as a server host, for example
        // with an underscore in it.
        val host = uri.host ?: return null
        // В хосте должна быть хоть одна точка, и не с краю.
        if ('.' !in host) return null
        if (host.startsWith(".") || host.endsWith(".")) return null
        if (host.any { it.isWhitespace() }) return null
        return s
    }

    /**
     * Похоже ли скачанное тело на ролик, а не на страницу ошибки: смотрим размер и первые байты.
     */
    fun похожеНаВидео(первые: ByteArray, сколько: Int, размер: Long): Boolean {
        // Слишком маленький файл роликом не считаем.
        if (размер in 1L..<2048L) return false
        // Первых байт нет: решаем только по размеру.
        if (сколько <= 0) return размер > 2047L
        // Пропускаем пробельные и управляющие байты в начале.
        val с = Math.min(сколько, первые.size)
        var i = 0
        // Bytes are signed, so values from 0x80 up are negative and stop the skip; only NUL
        // through space are passed over.
        while (i < с && первые[i].toInt() in 0..0x20) i++
        if (i >= с) return true // одни пробелы: страницей не считаем
        // At most 64 bytes are decoded and only the first character is checked, so a multibyte
        // sequence cut at the end does not matter.
        val голова = String(первые, i, Math.min(с - i, 64), Charsets.UTF_8).lowercase()
        return !голова.startsWith("<")      // HTML / XML
                && !голова.startsWith("{")  // JSON-объект
                && !голова.startsWith("[")  // JSON-массив
    }

    /** Домен ссылки в нижнем регистре и без «www.». Пустая строка, если ссылка негодная. */
    fun домен(ссылка: String?): String {
        val s = годная(ссылка) ?: return ""
        val host = try { URI(s).host ?: "" } catch (e: Exception) { "" }
        var d = host.lowercase()
        if (d.startsWith("www.")) d = d.substring(4)
        return d
    }

    /**
     * Имя файла из домена и времени: `домен-ггггММдд-ЧЧммсс.mp4`, где в домене всё, кроме
     * букв и цифр, заменено на «_».
     */
    fun имяФайла(домен: String, когда: Long): String {
        // Runs of other characters collapse to one "_" and underscores at the edges are trimmed:
        // "m.youtube.com" becomes "m_youtube_com".
        val исходный = домен.lowercase().replace(Regex("[^a-z0-9а-яё]+"), "_").trim('_')
        val где = исходный.ifBlank { "видео" }
        // Locale.US keeps the digits ASCII; the stamp is in the device time zone.
        val штамп = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(когда))
        return "$где-$штамп.mp4"
    }

    /**
     * Понятная фраза о том, почему ссылка не дала видео, по домену, коду ответа и телу.
     */
    fun причина(код: Int, тело: String?, ссылка: String?): String {
        val д = домен(ссылка)
        val b = (тело ?: "").trim()
        val low = b.lowercase()

        // Checked first, so an Instagram link gets this message whatever the status code or body.
        if (д.contains("instagram")) return "Instagram не отдал файл — часто требует вход в аккаунт."

        // Body wording is checked before 401/403, so a sign-in page wins over the status code.
        if ("login" in low || "log in" in low || "sign in" in low || "private" in low ||
            "authoriz" in low || "вход" in low || "закрыт" in low || "подпис" in low) {
            return "Площадка не отдала файл без входа в аккаунт — ролик виден только своим."
        }
        if (код == 401 || код == 403) {
            return "Сервер не принял устройство. Откройте приложение и подтвердите его в Telegram."
        }
        if ("no media" in low || "no video" in low || "not a video" in low ||
            "unsupported" in low || "unable to extract" in low || "нет видео" in low ||
            код == 404) {
            return "Ссылка не дала видео: на странице нет файла ролика. Поделитесь прямой ссылкой на видео."
        }
        if (код >= 500) {
            return "Сервер не смог разобрать ссылку (код $код). Попробуйте ещё раз позже."
        }
        // Если в теле есть своё короткое объяснение, показываем его.
        val своё = словаИзТела(b)
        if (своё.isNotEmpty()) return "Ссылка не дала видео: $своё"
        return "Ссылка не дала видео. Попробуйте прямую ссылку на ролик."
    }

    /**
     * Короткое объяснение из тела ошибки: поле detail/error/message/reason из JSON или сам
     * короткий текст. Пусто, если ничего подходящего нет.
     */
    fun словаИзТела(тело: String?): String {
        val b = (тело ?: "").trim()
        if (b.isEmpty()) return ""
        try {
            val m = ИЗ_ТЕЛА.matcher(b)
            if (m.find()) {
                // Only \", \n and \/ are unescaped; other escape sequences stay as written.
                val словa = m.group(1).orEmpty()
                    .replace("\\\"", "\"")
                    .replace("\\n", " ")
                    .replace("\\/", "/")
                    .trim()
                if (словa.isNotEmpty()) return обрезать(словa)
            }
        } catch (e: Exception) {
        }
        // Короткий текст без разметки показываем как есть.
        return if (b.length <= 200 && !b.startsWith("<")) обрезать(b) else ""
    }

    /** В одну строку и не длиннее 140 символов. */
    private fun обрезать(с: String): String {
        val одной = с.replace('\n', ' ').replace('\r', ' ').trim()
        // The result is at most 141 characters, counting the ellipsis.
        return if (одной.length > 140) одной.substring(0, 140) + "…" else одной
    }
}
