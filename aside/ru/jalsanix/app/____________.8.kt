package ru.jalsanix.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file shows one slice of the ПотокГлавной class: the publishing flow, including
// approval, sending, the Telegram upload and the status text. The members it uses that
// live in other slices are listed below as signatures:
//   var шаг: Шаг
//   val uri: String
//   val имя: String
//   val выбран: Int
//   var статус: String
//   private var ошибка: String
//   var ждётСети: Boolean
//   var процентОтправки: Int
//   private var этапОшибки: String
//   var когдаМс: Long (private set)
//   private fun целиПубликации(): List<ПубликацияВКаналы.Цель>
//   fun естьСеть(): Boolean
//   fun сохранить()
//   private class СчитающийПоток : FilterInputStream
class ПотокГлавной(private val ctx: Context, private val scope: CoroutineScope) {
    companion object {}

    enum class Шаг { ПУСТО, СКАЧИВАНИЕ, ОПИСАНИЕ, ГОТОВО, ПУБЛИКАЦИЯ, ЖДЁМ_ПОДТВЕРЖДЕНИЯ, ОПУБЛИКОВАНО, ОШИБКА, ЗАПЛАНИРОВАНО }

    private var варианты: SnapshotStateList<String> = mutableStateListOf()

    fun одобрить() {
        // Guard against a repeat tap: once sending has started, is awaiting confirmation or has
        // finished, approving again does nothing.
        if (шаг == Шаг.ПУБЛИКАЦИЯ || шаг == Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ || шаг == Шаг.ОПУБЛИКОВАНО) return
        // Only a ГОТОВО job with a file and a non-blank chosen variant is sent; an out-of-range
        // выбран yields empty text and returns here.
        if (шаг != Шаг.ГОТОВО || uri.isBlank() || варианты.getOrNull(выбран).orEmpty().isBlank()) return
        val цели = целиПубликации()
        if (цели.isEmpty()) {
            ошибка = if (ВыборКаналов.настроено(ctx))
                "Ни один канал не включён. Включи тумблер на экране «Каналы» — и видео уйдёт."
            else
                "Публикация в Макс выключена в настройках. Включи канал «Макс» — и видео уйдёт."
            этапОшибки = ""
            статус = ""
            шаг = Шаг.ОШИБКА
            сохранить()
            return
        }
        val макс = ПубликацияВКаналы.максов(цели)
        // Rejected before anything is sent, since the server takes a single Макс target.
        if (макс > 1) {
            ошибка = "Включено несколько каналов Макса, а сервер публикует только в один. Оставь один тумблер Макса — остальные можно включить позже."
            этапОшибки = ""
            статус = ""
            шаг = Шаг.ОШИБКА
            сохранить()
            return
        }
        // Without network the step stays ГОТОВО; only ждётСети and the status mark the job as
        // waiting.
        if (!естьСеть()) {
            ждётСети = true
            ошибка = ""
            статус = "Нет связи. Видео и описание остались на месте — отправлю сам, как только связь появится."
            сохранить()
            return
        }
        отправить()
    }

    private fun отправить() {
        val текст = варианты.getOrNull(выбран).orEmpty()
        if (uri.isBlank() || текст.isBlank()) return
        val цели = целиПубликации()
        val вМакс = ПубликацияВКаналы.вМакс(цели)
        val вТелеграм = ПубликацияВКаналы.телеграм(цели)
        val свободное = Таймер.дляСервера(когдаМс, System.currentTimeMillis())
        // A zero slot means an immediate send, so the stored time is dropped and later screens do
        // not show a stale schedule.
        if (свободное == 0L) когдаМс = 0L
        шаг = Шаг.ПУБЛИКАЦИЯ
        процентОтправки = 0
        ошибка = ""
        ждётСети = false
        статус = when {
            свободное > 0L -> "Отправляю и ставлю на ${Таймер.времяСтрокой(когдаМс)}…"
            вМакс && вТелеграм.isNotEmpty() -> "Отправляю в Макс и Телеграм…"
            вМакс -> "Отправляю в Макс…"
            else -> "Отправляю в Телеграм…"
        }
        сохранить()
        Диагностика.записать(ctx, "публикация началась", "каналы: ${ПубликацияВКаналы.подпись(цели).ifBlank { "Макс" }} · файл $имя · ${Хранилище.размер(ctx, uri)} Б${if (свободное > 0L) " · слот ${Таймер.времяСтрокой(когдаМс)} (unix $свободное)" else ""}")
        scope.launch {
            try {
                // Макс goes first; if it throws, no Telegram channel is tried and the job ends in
                // ОШИБКА.
                if (вМакс) withContext(Dispatchers.IO) { залить(текст, свободное, цели) }
                var ушло = 0
                var неУшло = 0
                var запланировано = 0
                // A channel that answers without ok only counts as a failure, but a thrown error
                // (file gone, upload failure) aborts the whole loop.
                for (chatId in вТелеграм) {
                    val ответ = withContext(Dispatchers.IO) { залитьВТелеграм(текст, chatId, свободное) }
                    if (ответ != null && ответ.optBoolean("ok", false)) {
                        ушло++
                        if (ответ.optBoolean("queued", false)) запланировано++
                    } else {
                        неУшло++
                    }
                }
                // The final step depends only on the slot, not on how many Telegram channels
                // accepted.
                шаг = if (свободное > 0L) Шаг.ЗАПЛАНИРОВАНО else Шаг.ОПУБЛИКОВАНО
                // With no Telegram targets the status ends up empty.
                статус = заметкаСТелеграмом("", ушло, неУшло, запланировано)
                сохранить()
            } catch (e: Exception) {
                шаг = Шаг.ОШИБКА
                // A null message leaves ошибка empty.
                ошибка = e.message ?: ""
                статус = ""
                сохранить()
            }
        }
    }

    @Throws(Exception::class)
    internal fun залитьВТелеграм(текст: String, chatId: String, поВремени: Long): JSONObject? {
        val stream = ctx.contentResolver.openInputStream(Uri.parse(uri))
            ?: throw Exception("файл не открывается — его больше нет на телефоне")
        // A name without a dot gets ".mp4", so "clip" becomes "clip.mp4".
        val имяФайла = if (имя.contains('.')) имя else "$имя.mp4"
        val размер = Хранилище.размер(ctx, uri)
        // The stream is closed on both the failure and the success path; the original error is
        // rethrown.
        val ответ = try {
            Uploader.publishTg(chatId, имя, текст, поВремени, stream, имяФайла, "video/mp4", размер)
        } catch (e: Throwable) {
            runCatching { stream.close() }
            throw e
        }
        runCatching { stream.close() }
        // A reply that is not JSON becomes null and is logged as not accepted.
        val json = runCatching { JSONObject(ответ) }.getOrNull()
        val принято = json != null && json.optBoolean("ok", false)
        val итог = if (!принято) {
            "не принято: " + (json?.optString("error", "") ?: "")
        } else if (json != null && json.optBoolean("queued", false)) {
            "запланировано, запись " + json.optString("id", "")
        } else {
            "принято"
        }
        Диагностика.записать(ctx, "публикация в Телеграм", "канал $chatId · $итог")
        return json
    }

    internal fun заметкаСТелеграмом(было: String, ушло: Int, неУшло: Int, запланировано: Int = 0): String {
        // No channel was tried, so the given text is returned unchanged.
        if (ушло == 0 && неУшло == 0) return было
        val заметка = when {
            // With ушло 2, запланировано 2 the note says scheduled in 2; with запланировано 1 it
            // says sent to 2.
            неУшло == 0 && запланировано == ушло -> "Телеграм: запланировано в $ушло"
            неУшло == 0 -> "Телеграм: отправлено в $ушло"
            ушло == 0 -> "Телеграм не принял $неУшло канал(ов)"
            else -> "Телеграм: отправлено в $ушло, не принял $неУшло"
        }
        return if (было.isNotBlank()) "$было · $заметка" else заметка
    }

    internal fun залить(текст: String, публиковатьВ: Long = 0L, цели: List<ПубликацияВКаналы.Цель> = emptyList()): String {
        val адрес = Uri.parse(uri)
        val размер = Хранилище.размер(ctx, uri)
        val stream = ctx.contentResolver.openInputStream(адрес)
            ?: throw Exception("файл не открывается — его больше нет на телефоне")
        val поток = СчитающийПоток(stream) { отправлено: Long ->
            процентОтправки = if (размер > 0L) (отправлено * 100 / размер).toInt().coerceIn(0, 100) else -1
        }
        val имяФайла = if (имя.contains('.')) имя else "$имя.mp4"
        val адреса = ПубликацияВКаналы.адреса(цели)
        return Uploader.upload(
            АдресСервера.адрес("https://uploads.example/api/pintsave/publish"),
            Uploader.доступ(), имя, текст, публиковатьВ, поток, имяФайла, размер, адреса
        )
    }
}
