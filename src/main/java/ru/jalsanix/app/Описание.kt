package ru.jalsanix.app

import org.json.JSONObject

/**
 * Генерация текста поста для канала: подсказка для модели, запрос и чистка ответа.
 */
object Описание {

    enum class Тон(val подпись: String, val указ: String) {
        ПЕРЕПИСАТЬ("Переписать", "Сделай ДРУГОЙ вариант поста про это видео — другой заход, другие слова."),
        КОРОЧЕ("Короче", "Сделай ТОТ ЖЕ пост заметно короче: только суть, одна короткая фраза до 90 знаков. Призыв подписаться и подпись канала не повторяй — они уже есть в тексте."),
        ДЛИННЕЕ(
            "Длиннее",
            "Сделай тот же пост подробнее: три-четыре фразы, добавь одну-две детали по теме видео. Не выдумывай того, чего в видео нет. Призыв подписаться не дублируй — он уже в конце.",
        ),
        С_ЭМОДЗИ("С эмодзи", "Сделай тот же пост и добавь два-три уместных эмодзи по смыслу. Текст не удлиняй и не сокращай, призыв подписаться не дублируй.");

        // Все тона, кроме «Переписать», правят уже готовый текст.
        val правитГотовый: Boolean get() = this != ПЕРЕПИСАТЬ
    }

    /**
     * Подсказка для модели: название видео из имени файла, подпись отправителя и,
     * в зависимости от тона, текущий текст для правки или прежние варианты.
     */
    fun подсказка(имя: String, отправитель: String, текущий: String, прежние: List<String>, тон: Тон): String = buildString {
        // "my_new-clip.mp4" becomes "my new clip"; a name with no dot is kept whole.
        val title = имя.substringBeforeLast('.').replace('_', ' ').replace('-', ' ').trim()
        append("Видео: ").append(title.ifBlank { "без названия" })
        if (отправитель.isNotBlank()) append("\nПодпись от отправителя: ").append(отправитель.take(300))
        // Rewrite, or an edit tone with blank current text, falls through to the prior-variants
        // branch below.
        if (тон.правитГотовый && текущий.isNotBlank()) {
            append("\n\nВозьми этот текст за основу:\n«").append(текущий.take(1500)).append("»\n")
            append(тон.указ)
            if (прежние.size > 1) append("\nДругого варианта не придумывай — правь именно этот текст.")
            return@buildString
        }
        if (прежние.isNotEmpty()) {
            append("\n\n").append(тон.указ)
            append("\nПрежние варианты (не повторяй их):")
            // Only the last three are listed, numbered from 1, with line breaks flattened so each
            // variant stays on one line.
            прежние.takeLast(3).forEachIndexed { i, prior -> append("\n").append(i + 1).append(") ").append(prior.replace("\n", " ")) }
        }
    }

    /**
     * Свежий вариант от модели. При непонятном или пустом ответе бросает исключение
     * с причиной.
     */
    fun сгенерировать(подсказка: String, прежние: List<String>): String {
        val raw = Uploader.chatUpload(подсказка, "max", emptyList())
        val json = runCatching { JSONObject(raw) }.getOrNull()
            ?: throw Exception("сервер ответил непонятно: ${raw.take(120)}")
        // "caption" wins; "text" is used only when caption is missing or blank.
        val caption = json.optString("caption", "").ifBlank { json.optString("text", "") }
        if (caption.isBlank()) throw Exception("сервер не вернул описание")
        val cap = почистить(caption)
        return cap
    }

    /**
     * Убирает из ответа модели разметку (**жирный**, __курсив__, `код`, "# Заголовки",
     * маркеры списков) и пробелы в концах строк.
     */
    fun почистить(сырое: String): String {
        // Normalised first so the \n patterns below and the split in схлопнутьПовторы also handle
        // Windows line endings.
        var t = сырое.replace("\r\n", "\n")
        t = t.replace("**", "")
        t = t.replace("__", "")
        t = t.replace("`", "")
        t = t.replace(Regex("(?m)^#{1,6}\\s*"), "")
        t = t.replace(Regex("(?m)^[-*•]\\s+"), "")
        t = t.replace(Regex("(?m)[ \t]+$"), "")
        // Runs after trailing spaces are stripped, so space-only lines count as empty and collapse
        // too.
        t = t.replace(Regex("\\n{3,}"), "\n\n").trim()
        return схлопнутьПовторы(t)
    }

    /**
     * Убирает непустые строки, повторяющие предыдущую непустую строку
     * (без учёта пробелов по краям).
     */
    fun схлопнутьПовторы(т: String): String {
        val out = ArrayList<String>()
        var lastNorm = ""
        for (line in т.split("\n")) {
            val norm = line.trim()
            // Blank lines never match and don't reset lastNorm, so in "A\n\nA" the second A is
            // dropped.
            if (norm.isNotEmpty() && norm == lastNorm) continue // та же строка повторно
            out.add(line)
            if (norm.isNotEmpty()) lastNorm = norm
        }
        // Dropping repeats can leave blank runs: "A\n\nA\n\nB" becomes "A\n\n\nB", collapsed here
        // to "A\n\nB".
        return out.joinToString("\n").replace(Regex("\\n{3,}"), "\n\n").trim()
    }
}
