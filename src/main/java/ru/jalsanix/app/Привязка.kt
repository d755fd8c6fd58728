/*
 * Holds the rules for binding a device's access: status strings map to screen labels and a button
 * flag, and the Состояние state moves through copy-based transitions after a status check or a
 * link reissue. Server JSON bodies for reissue and for binding status are parsed into Итог and
 * Сведения. решение picks whether to create, show or reissue a link. Deadlines (до, bind_until)
 * are epoch seconds and current times are milliseconds, so comparisons multiply the deadline by
 * 1000.
 */
package ru.jalsanix.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Правила привязки доступа:
 *
 *  - статусы: "pending" / "approved" / "revoked" / "unknown" (сервер вернул незнакомый статус) / "" (статус ещё не получен);
 *  - ссылка привязки живёт сутки;
 *  - на слишком частый перевыпуск ссылки сервер отвечает 429.
 */
object Привязка {

    // Запас до конца срока, при котором ссылка ещё считается живой.
    const val ЗАПАС_МС: Long = 10L * 60 * 1000
    /**
     * 24 × 60 × 60 = 86400 seconds, which новыйСрок adds to the current time.
     */
    const val СРОК_СЕК: Long = 24L * 60 * 60
    const val ШАГ_ОПРОСА_МС: Long = 30_000L

    // Подписи состояния доступа для экрана.
    const val ПОДКЛЮЧИТЕ = "Подключите доступ"
    const val ПРОВЕРЯЮ = "Проверяю…"
    const val НЕТ_СЕТИ = "Нет связи с сервером"
    const val РАЗРЕШЁН = "Доступ разрешён"

    /**
     * разборСтатусаПривязки does not recognise this value, so a "denied" status from the server
     * becomes НЕИЗВЕСТНО.
     */
    const val ОТКАЗ = "denied"
    const val ОТОЗВАНО = "revoked"
    const val ЖДЁМ = "pending"
    const val ПОДТВЕРЖДЕНО = "approved"
    const val НЕИЗВЕСТНО = "unknown"

    /** Статус, когда связи с сервером нет. */
    const val НЕТ_СВЯЗИ = "offline"

    /** Подпись к статусу привязки. */
    fun строкаДоступа(статус: String): String = when (статус) {
        // Every other status shows ПОДКЛЮЧИТЕ, including pending, revoked and unknown.
        ПОДТВЕРЖДЕНО -> РАЗРЕШЁН
        "" -> ПРОВЕРЯЮ
        НЕТ_СВЯЗИ -> НЕТ_СЕТИ
        else -> ПОДКЛЮЧИТЕ
    }

    /** Кнопка нужна всегда, пока доступ не разрешён подтверждением. */
    fun нужнаКнопка(статус: String): Boolean = !доступРазрешён(статус)

    /**
     * Only "approved" counts as allowed, so "", offline and unknown all keep the button shown.
     */
    fun доступРазрешён(статус: String): Boolean = статус == "approved"

    /** Регистрация нужна, пока у устройства нет id. */
    fun нужнаРегистрация(deviceId: String): Boolean = deviceId.isBlank()

    /** Статус, когда зарегистрироваться не удалось. */
    fun статусБезРегистрации(): String = "offline"

    /** Статус с сервера, если регистрация прошла, иначе статус без регистрации. */
    fun статусПослеРегистрации(завели: Boolean, сСервера: String): String =
        if (завели) сСервера else статусБезРегистрации()

    // ------------------------------------------------------------------
    // Решение экрана
    // ------------------------------------------------------------------

    data class Состояние(
        val статус: String = "", // пусто — статус ещё не получен
        val ссылка: String = "",
        val до: Long = 0,
        val сообщение: String = "",
        val предел: Boolean = false, // сервер ответил 429 на перевыпуск
        val занято: Boolean = false,
        val опрос: Boolean = false
    ) {
        // An unknown status is treated like pending, so the screen still asks for confirmation.
        val нужноПодтверждение: Boolean
            get() = статус == ЖДЁМ || статус == НЕИЗВЕСТНО

        fun жива(сейчасМс: Long): Boolean = Привязка.жива(до, сейчасМс)

        fun решение(сейчасМс: Long): Решение = Привязка.решение(ссылка, до, сейчасМс)

        // Approved or revoked clears the link and sets до to 0. Other statuses keep the link, and
        // they keep the old до when bindUntil is 0 or negative. Only approval clears the message
        // and the 429 flag.
        fun соСтатусом(новый: String, bindUntil: Long): Состояние {
            val одобрено = новый == ПОДТВЕРЖДЕНО
            val отозвано = новый == ОТОЗВАНО
            return copy(
                статус = новый,
                // Одобрено или отозвано — ссылка больше не нужна.
                ссылка = if (одобрено || отозвано) "" else ссылка,
                до = if (одобрено || отозвано) 0 else (bindUntil.takeIf { it > 0 } ?: до),
                сообщение = if (одобрено) "" else сообщение,
                предел = if (одобрено) false else предел
            )
        }

        // On success the new link replaces the old one and the limit flag clears. A 429 drops the
        // link so nothing stale is shown. Any other failure keeps the current link and only
        // updates the message.
        fun послеПеревыпуска(итог: Итог): Состояние = when {
            итог.удался -> copy(ссылка = итог.ссылка, до = итог.до, сообщение = "", предел = false)
            итог.предел -> copy(ссылка = "", до = 0, сообщение = итог.сообщение, предел = true)
            else -> copy(сообщение = итог.сообщение)
        }
    }

    enum class Решение { ЗАВЕСТИ, ПОКАЗАТЬ, НОВЫЙ_КОД }

    /**
     * With a link but до = 0, жива is false, so the result is НОВЫЙ_КОД. Example: до = now/1000 +
     * 300 leaves 5 min, which is under the 10 min margin, so the result is НОВЫЙ_КОД.
     */
    fun решение(ссылка: String, до: Long, сейчасМс: Long): Решение = when {
        ссылка.isBlank() && до <= 0 -> Решение.ЗАВЕСТИ
        жива(до, сейчасМс) -> Решение.ПОКАЗАТЬ
        else -> Решение.НОВЫЙ_КОД
    }

    /** Срок новой ссылки в секундах: сутки от текущего момента. */
    fun новыйСрок(сейчасМс: Long): Long = сейчасМс / 1000 + СРОК_СЕК

    // ------------------------------------------------------------------
    // Перевыпуск ссылки
    // ------------------------------------------------------------------

    /** Разбирает ответ на перевыпуск ссылки по коду HTTP и телу. */
    fun разборПеревыпуска(код: Int, тело: String): Итог {
        // All fields are read before the code is checked, so 403 and 429 bodies can supply detail.
        val поля = Json.объект(тело)
        val ссылка = Json.строка(поля, "link").trim()
        val до = Json.число(поля, "bind_until")
        val осталось = Json.число(поля, "rebinds_left").toInt()
        val detail = Json.строка(поля, "detail").trim()
        return when {
            // Success needs code 200, a link starting with "http" and a positive deadline. A 200
            // that fails these keeps only осталось.
            код == 200 && ссылка.startsWith("http") && до > 0 ->
                Итог(200, ссылка, до, осталось)
            // Ответ 200 без годной ссылки.
            код == 200 ->
                Итог(200, осталось = осталось, сообщение = "Сервер не выдал новую ссылку — попробуй ещё раз.")
            // Code 0 is handled as no connection to the server.
            код == 0 ->
                Итог(0, сообщение = "Нет связи с сервером — новый код не получен.")
            код == 429 ->
                Итог(429, сообщение = detail.ifBlank { "Новый код сервер выдаст позже: больше трёх перевыпусков за сутки он не делает." })
            код == 403 ->
                Итог(403, сообщение = if (detail.isBlank()) "Сервер не узнал устройство — новый код не выдан." else "Сервер не узнал устройство: $detail")
            else ->
                Итог(код, сообщение = "Сервер не выдал новый код (HTTP $код).${if (detail.isBlank()) "" else " $detail"}")
        }
    }

    data class Итог(
        val код: Int = 0,
        val ссылка: String = "",
        val до: Long = 0,
        val осталось: Int = -1,
        val сообщение: String = ""
    ) {
        /**
         * Success is judged by link and deadline, not by the HTTP code.
         */
        val удался: Boolean get() = ссылка.isNotBlank() && до > 0
        val предел: Boolean get() = код == 429
    }

    // ------------------------------------------------------------------
    // Разбор статуса привязки
    // ------------------------------------------------------------------

    data class Сведения(
        val статус: String,
        val до: Long,
        val жив: Boolean = false
    )

    fun разборСтатусаПривязки(тело: String): Сведения {
        val поля = Json.объект(тело)
        val статус = Json.строка(поля, "status")
        val до = Json.число(поля, "bind_until")
        /**
         * Only a JSON boolean true counts. The string "true" does not.
         */
        val жив = поля["bind_alive"] == true
        return Сведения(
            статус = when (статус) {
                ЖДЁМ, ПОДТВЕРЖДЕНО, ОТОЗВАНО -> статус
                else -> НЕИЗВЕСТНО
            },
            до = до.takeIf { it > 0 } ?: 0,
            жив = жив
        )
    }

    // ------------------------------------------------------------------
    // Формат срока
    // ------------------------------------------------------------------

    fun срокСловами(до: Long): String {
        if (до <= 0) return ""
        val формат = SimpleDateFormat("d.MM HH:mm", Locale("ru", "RU"))
        // Seconds are converted to milliseconds for Date, and the formatter uses the JVM's default
        // time zone.
        return формат.format(Date(до * 1000))
    }

    fun осталосьСловами(до: Long, сейчасМс: Long): String {
        if (до <= 0) return ""
        val осмс = до * 1000 - сейчасМс
        if (осмс <= 0) return "срок вышел"
        val мин = осмс / 60_000
        return when {
            // Under a minute rounds down to 0, so it is shown as 1 min. Example: 30 s left gives
            // "осталось 1 мин".
            мин < 60 -> "осталось ${мин.coerceAtLeast(1)} мин"
            мин < 24 * 60 -> {
                val ч = мин / 60
                val м = мин % 60
                // Example: 150 min gives "осталось 2 ч 30 мин".
                if (м == 0L) "осталось $ч ч" else "осталось $ч ч $м мин"
            }
            else -> {
                val д = мин / (24 * 60)
                // Example: 1500 min gives д = 1 and ч = 25 % 24 = 1, so "осталось 1 дн 1 ч".
                val ч = (мин / 60) % 24
                if (ч == 0L) "осталось $д дн" else "осталось $д дн $ч ч"
            }
        }
    }

    /**
     * More than the margin must remain, strictly. Exactly 600000 ms left is not alive.
     */
    fun жива(до: Long, сейчасМс: Long, запасМс: Long = ЗАПАС_МС) =
        до > 0 && до * 1000 - сейчасМс > запасМс

    /**
     * In the last 10 minutes before the deadline a link is neither alive nor expired.
     */
    fun срокИстёк(до: Long, сейчасМс: Long): Boolean = до > 0 && до * 1000 <= сейчасМс
}
