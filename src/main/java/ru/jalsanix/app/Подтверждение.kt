/*
 * Asks the server's upload queue what happened to one channel post and turns the answer into an
 * Итог and a Russian sentence. спросить fetches the whole queue through Uploader.queueStatus,
 * finds the item with the matching id and extracts its status, error text, send time and post
 * link. Failures along the way return an Итог with a local status, нет_связи or нет_записи,
 * instead of throwing. словами maps the status to text, and the Итог flags classify it for
 * callers.
 */
package ru.jalsanix.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Спрашивает сервер, что произошло с постом в канале.
 */
object Подтверждение {

    /**
     * статус holds either a server queue status or a local one such as нет_записи or нет_связи,
     * and the flags below compare only these strings.
     */
    data class Итог(
        val статус: String,
        val причина: String,
        val когда: Long,            // epoch секунды
        val пост: String = "",      // ссылка на пост, если сервер её прислал
    ) {
        val вКанале get() = статус == "done"
        /**
         * Unlike вКанале, this also depends on the post link, through
         * ПравилоУдаления.можноУдалить.
         */
        val постПодтверждён get() = ПравилоУдаления.можноУдалить(статус, пост)
        // в канале, но ссылки на пост нет
        val безСсылки get() = вКанале && пост.isBlank()
        val отказ get() = статус == "error" || статус == "cancelled"
        val ждёт get() = статус == "waiting" || статус == "sending"
    }

    /** Спрашивает серверную очередь про одну запись канала. */
    fun спросить(очередьId: String): Итог {
        if (очередьId.isBlank()) {
            return Итог("нет_записи", "запись ещё не создана", 0)
        }
        // Any exception from the network call returns early with нет_связи and a readable reason.
        val сырой = try {
            Uploader.queueStatus()
        } catch (e: Exception) {
            return Итог("нет_связи", человеческая(e), 0)
        }
        val json = runCatching { JSONObject(сырой) }.getOrNull()
            ?: return Итог("нет_связи", "сервер ответил непонятно", 0)

        val items = json.optJSONArray("items")
            ?: return Итог("нет_записи", "в ответе нет очереди", 0)

        for (i in 0 until items.length()) {
            // Non-object entries are skipped, and the first item with a matching id wins, so a
            // later duplicate id is ignored.
            val it = items.optJSONObject(i) ?: continue
            if (it.optString("id", "") != очередьId) continue
            // A missing status counts as waiting, and error_text is preferred over error.
            val статус = it.optString("status", "waiting")
            val причина = it.optString("error_text", "").ifBlank {
                it.optString("error", "")
            }
            // A missing sent_at gives 0, which словами treats as no time to show.
            val когда = it.optLong("sent_at", 0L)
            val пост = ссылкаНаПост(it)
            return Итог(статус, причина, когда, пост)
        }
        // сервер не знает эту запись
        return Итог("нет_записи", "сервер не знает эту запись", 0)
    }

    // Ссылка на пост может прийти под разными именами поля.
    // Берём её, только если это http(s)-ссылка.
    private fun ссылкаНаПост(о: JSONObject): String {
        val имена = arrayOf("post_url", "postUrl", "post_link", "postLink", "post")
        for (имя in имена) {
            val значение = о.optString(имя, "").trim()
            if (значение.startsWith("http://") || значение.startsWith("https://")) {
                return значение
            }
        }
        // вложенная форма: {"post": {"url": "..."}}
        val post = о.optJSONObject("post")
        // When post holds an object, the loop above reads its JSON text, which never starts with
        // http, so the nested url is checked here.
        if (post != null) {
            val значение = post.optString("url", "").trim()
            if (значение.startsWith("http://") || значение.startsWith("https://")) {
                return значение
            }
        }
        return ""
    }

    /** Итог, сказанный по-русски. */
    fun словами(итог: Итог): String = when (итог.статус) {
        "done" -> if (итог.пост.isBlank())
            "Канал не подтвердил пост: ссылки на пост нет — файл оставил на телефоне."
        else "Канал подтвердил: пост в ленте" +
            (if (итог.когда > 0) " (${время(итог.когда)})" else "") + "\n${итог.пост}"
        "error" -> "Публикация не прошла: " + (
            итог.причина.ifBlank { "канал не ответил" })
        "cancelled" -> "Публикацию отменили — пост в канал не ушёл."
        "waiting" -> "Стоит в очереди канала. Отправится в ближайшие минуты."
        "sending" -> "Канал принимает видео — это занимает до пары минут."
        "нет_записи" -> "Сервер пока не видит эту публикацию. Проверю ещё раз."
        else -> "Связи с сервером нет: " + (итог.причина.ifBlank { "проверю, когда появится сеть" })
    }

    /**
     * Seconds are multiplied by 1000 because Date takes milliseconds, so 1700000000 becomes
     * 1700000000000.
     */
    private fun время(секунды: Long): String =
        SimpleDateFormat("d MMMM, HH:mm", Locale("ru", "RU")).format(Date(секунды * 1000))

    private fun человеческая(e: Exception): String {
        // The lowercased message lets HTTP 403 and http 403 both match. Any message that matches
        // no rule is cut to 120 characters.
        val м = e.message.orEmpty().lowercase()
        return when {
            "http 403" in м -> "устройство не подтверждено (403)"
            "http 401" in м -> "устройство не узнано (401)"
            "timeout" in м || "timed out" in м -> "сервер не ответил вовремя"
            "http 5" in м -> "сервер сейчас не может ответить"
            else -> e.message?.take(120) ?: "нет связи"
        }
    }
}
