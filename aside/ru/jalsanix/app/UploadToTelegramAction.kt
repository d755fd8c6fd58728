package ru.jalsanix.app

import org.json.JSONObject

/**
 * Залить в Telegram по цели.
 * При ошибке вернёт null.
 */
internal class UploadToTelegramAction(
    private val postTask: ПотокГлавной,
    private val текст: String,
    private val ц: ru.jalsanix.app.ПубликацияВКаналы.Цель,
    private val поВремени: Long
) {

    suspend operator fun invoke(): JSONObject? {
        // runCatching also swallows coroutine cancellation, turning it into null; only ц.ид is
        // passed on.
        return runCatching { postTask.залитьВТелеграм(текст, ц.ид, поВремени) }.getOrNull()
    }
}
