package ru.jalsanix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class PublishPostJob(
    private val telegramChannels: List<ПубликацияВКаналы.Цель>,
    private val postTask: ПотокГлавный,
    private val isMax: Boolean,
    private val scheduledTime: Long,
    private val text: String,
    private val targets: List<ПубликацияВКаналы.Цель>
) {
    /**
     * Telegram channels are always sent first, even when isMax is set, because the Max branch
     * folds okCount, failCount and the queued count into its note.
     */
    suspend fun run() {
        try {
            // Telegram: идём по всем каналам. Прогресс
            // -1 — крутилка без процентов.
            val queueIds = mutableListOf<String>()
            var okCount = 0
            var failCount = 0
            for (channel in telegramChannels) {
                postTask.процентОтправки = -1
                val reply = withContext(Dispatchers.IO) {
                    UploadToTelegramAction(postTask, text, channel, scheduledTime)
                }
                // A null reply or one without "ok": true counts as a failure.
                if (reply?.optBoolean("ok", false) == true) {
                    okCount++
                    val queueId = reply.optString("id", "")
                    val queued = reply.optBoolean("queued", false)
                    if (queued) {
                        // Only a reply that was accepted, queued and carries a non-blank id adds a
                        // queue entry. Channels that posted at once add nothing.
                        if (queueId.isNotBlank()) queueIds.add(queueId)
                    }
                } else {
                    failCount++
                }
            }
            // Replaces the stored Telegram queue instead of appending, so ids left from an earlier
            // run are dropped.
            postTask.очередьТг.clear()
            postTask.очередьТг.addAll(queueIds)

            if (!isMax) {
                if (ПубликацияВКаналы.итогТг(okCount, queueIds.size) == ПубликацияВКаналы.ИтогТг.НЕТ) {
                    postTask.процентОтправки = -1
                    postTask.сорвать(
                        "публикация",
                        "Телеграм не принял видео ни в один канал. Ролик и описание на месте — нажми «Повторить»."
                    )
                    return
                }
                if (ПубликацияВКаналы.итогТг(okCount, queueIds.size) == ПубликацияВКаналы.ИтогТг.ЗАПЛАНИРОВАНО) {
                    postTask.шаг = ПотокГлавный.Шаг.ЗАПЛАНИРОВАНО
                    postTask.статус = "Стоит в очереди Телеграма"
                    postTask.пост = ""
                    postTask.подтверждение = ""
                    postTask.заметка = if (failCount > 0) {
                        "Телеграм не принял $failCount канал(ов) — их пост не запланирован."
                    } else ""
                    postTask.сохранить()
                    Метрики.событие(postTask.ctx, "publish", true, null, "", null, "tg")
                    Диагностика.записать(
                        postTask.ctx,
                        "публикация поставлена на время",
                        "Телеграм · записи " + queueIds.joinToString(",") +
                            " · слот " + Таймер.времяСтрокой(postTask.когдаМс) +
                            " · unix " + scheduledTime
                    )
                    return
                }
                postTask.шаг = ПотокГлавный.Шаг.ОПУБЛИКОВАНО
                postTask.статус = ""
                postTask.пост = ""
                postTask.подтверждение = "Отправлено в Телеграм: " + okCount
                // Order matters. A partial schedule outranks the "time ignored" note, and the
                // failure count is shown only when neither applies. For example, 3 ok with 1
                // queued gives "Часть каналов запланирована (1)".
                postTask.заметка = when {
                    queueIds.isNotEmpty() ->
                        "Часть каналов запланирована (" + queueIds.size +
                            "), остальные вышли сразу."
                    // A time was requested, but no channel was queued, so every accepted post went
                    // out at once.
                    scheduledTime > 0 ->
                        "Сервер не принял время — пост вышел сразу."
                    failCount > 0 ->
                        "Телеграм не принял $failCount канал(ов) — нажми «Опубликовать» ещё раз."
                    else -> ""
                }
                postTask.опубликованоМс = System.currentTimeMillis()
                postTask.сохранить()
                Метрики.событие(postTask.ctx, "publish", true, null, "", null, "tg")
                Диагностика.записать(
                    postTask.ctx,
                    "публикация в Телеграм",
                    "ушло $okCount · не ушло $failCount · запланировано ${queueIds.size}"
                )
                return
            }

            // Макс: отдаём серверу.
            val uploadReply = withContext(Dispatchers.IO) {
                UploadAllAction(postTask, text, scheduledTime, targets)
            }
            postTask.процентОтправки = -1
            // An unparseable reply becomes null, leaving the queue id empty instead of throwing.
            val resp = runCatching { JSONObject(uploadReply) }.getOrNull()
            val queueId = resp?.optString("id", "") ?: ""
            postTask.очередьId = queueId
            Метрики.событие(postTask.ctx, "publish", true, null, "", null, "max")

            if (scheduledTime > 0) {
                postTask.шаг = ПотокГлавный.Шаг.ЗАПЛАНИРОВАНО
                postTask.статус = "Стоит в очереди канала"
                postTask.заметка = postTask.заметкаСТелеграмом(
                    if (resp?.optBoolean("duplicate", false) == true)
                        "Этот файл уже был в очереди — второй раз не отправлял."
                    else "",
                    okCount, failCount, queueIds.size
                )
                // The send got through, so any pending retry on reconnect is cleared.
                postTask.ждётСети = false
                postTask.сохранить()
                Диагностика.записать(postTask.ctx, "публикация поставлена на время", "запись " + queueId + " · слот " + Таймер.времяСтрокой(postTask.когдаМс) + " · unix " + scheduledTime)
            } else {
                if (resp?.optBoolean("duplicate", false) == true) {
                    postTask.статус = "Этот файл уже в очереди канала — второй раз не отправляю, жду подтверждения."
                } else {
                    postTask.статус = "Отправлено. Жду подтверждения от канала…"
                }
                postTask.заметка = postTask.заметкаСТелеграмом("", okCount, failCount)
                Диагностика.записать(postTask.ctx, "публикация принята", "запись " + queueId + " · ждём подтверждения канала")
                postTask.шаг = ПотокГлавный.Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ
                postTask.ждётСети = false
                // State is saved before polling starts.
                postTask.сохранить()
                postTask.опрос()
            }
        } catch (e: Exception) {
            // Stops the spinner on both failure paths.
            postTask.процентОтправки = -1
            if (!postTask.естьСеть()) {
                // With no network, the post goes back to the ready step and is flagged to resend
                // itself when the connection returns, instead of being marked failed.
                postTask.шаг = ПотокГлавный.Шаг.ГОТОВО
                postTask.ждётСети = true
                postTask.статус = "Связь пропала во время отправки. Отправлю сам, как только она вернётся."
                postTask.сохранить()
            } else {
                postTask.учестьОтказ(e)
                Диагностика.записать(postTask.ctx, "публикация не удалась", "код " + Метрики.код(e) + " · " + Диагностика.словами(e))
                postTask.сорвать("публикация", "Канал не ответил. " + postTask.человеческаяОшибка(e))
            }
        }
    }
}
