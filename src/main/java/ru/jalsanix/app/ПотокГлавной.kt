/*
 * Holds one publishable card as Compose state and moves it through the Шаг values. A video arrives
 * through DownloadService or a background hand-off, and the server writes description variants.
 * The chosen variant is then uploaded to Telegram channels and/or the "max" target, after which
 * the card waits for confirmation, is scheduled, or fails. Network and file work runs in
 * withContext(Dispatchers.IO) inside one SupervisorJob scope, and сохранить persists the lasting
 * fields as one JSON string under the card's id. восстановить reads that string back after a
 * restart and resumes an interrupted step, so a new saved field needs matching keys in both
 * methods. Failures go through сорвать, which records the stage that повторить later uses to
 * decide what to redo.
 */
package ru.jalsanix.app

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Один публикуемый пост со своим жизненным циклом. */
class ПотокГлавной(internal val ctx: Context, val id: String = "ролик") {
    /**
     * Card lifecycle. сохранить stores шаг.name, and восстановить reads it back through an
     * explicit when. A new or renamed constant therefore needs a matching branch there, otherwise
     * a restored card falls back to ПУСТО.
     */
    enum class Шаг { ПУСТО, СКАЧИВАНИЕ, ОПИСАНИЕ, ГОТОВО, ПУБЛИКАЦИЯ, ЖДЁМ_ПОДТВЕРЖДЕНИЯ, ОПУБЛИКОВАНО, ОШИБКА, ЗАПЛАНИРОВАНО }

    /**
     * Current step. Most public actions check it first and return silently when the card is in a
     * step they do not handle.
     */
    var шаг by mutableStateOf(Шаг.ПУСТО)
        internal set
    var имя by mutableStateOf("")
        private set
    /**
     * Text that arrived with a shared file. Every description request passes it to
     * Описание.подсказка, and it is saved under the key "подсказка".
     */
    private var подсказкаШаринга by mutableStateOf("")
    var uri by mutableStateOf("")
        private set
    var миниатюра by mutableStateOf("")
        private set
    /**
     * Download percent reported by the service; -1 means no percent yet. It is not saved, so
     * восстановить and every new receive reset it to -1.
     */
    var процент by mutableIntStateOf(-1)
        private set
    /**
     * Byte counters of the running download. They are not saved and start at zero after a restart.
     * прогресс only overwrites them with positive values.
     */
    var принятоБайт by mutableStateOf(0L)
        private set
    var всегоБайт by mutableStateOf(0L)
        private set
    /**
     * Mirrors the last pause or resume command sent to DownloadService. It is cleared when a file
     * arrives, on cancel, on a link failure and by every reset, so поставитьПаузу and продолжить
     * can trust it.
     */
    var пауза by mutableStateOf(false)
        private set
    /**
     * Where the video came from: an http link, or the Uri string passed to принять. повторить uses
     * it to redo a failed download. It is saved under the key "источник", separately from uri.
     */
    private var исходныйUri by mutableStateOf("")
    /**
     * Size of the received file in bytes as passed to файлПринят. стеретьВсё and послеОкнаУдаления
     * use it, together with имя, to find gallery copies.
     */
    var размерБайт by mutableStateOf(0L)
        private set
    /**
     * Description variants in creation order; выбран indexes into this list. New texts are only
     * appended, so earlier variants stay selectable until a reset clears the list.
     */
    val варианты = mutableStateListOf<String>()
    var выбран by mutableIntStateOf(0)
        private set
    /**
     * True while a description request is running. описать refuses to start a second one and
     * clears the flag in its finally block.
     */
    var пишу by mutableStateOf(false)
        private set
    var статус by mutableStateOf("")
        internal set
    var ошибка by mutableStateOf("")
        private set
    /**
     * Last known answer on whether the description server is reachable. When false,
     * следитьЗаСервисом starts, and другойВариант only triggers a check instead of writing.
     */
    var сервисЖив by mutableStateOf(true)
        private set
    var проверяюСервис by mutableStateOf(false)
        private set
    /**
     * Set when publishing was postponed for lack of network. The network callback and восстановить
     * send the post only while this is true and the step is ГОТОВО.
     */
    var ждётСети by mutableStateOf(false)
        internal set
    /**
     * Upload percent. It is 0 when sending starts and -1 while Telegram channels are sent or once
     * the max reply arrives. Otherwise it is computed from the bytes СчитающийПоток has read.
     */
    var процентОтправки by mutableIntStateOf(-1)
        internal set
    /**
     * Failed stage: "скачивание", "скачивание_старт", "скачивание_прерван", "ссылка", "описание",
     * "публикация" or empty. повторить and принятоФоном match download stages by the "скачивание"
     * prefix, so a download stage without that prefix is not matched by those checks.
     */
    var этапОшибки by mutableStateOf("")
        private set
    /**
     * Server record id of the max upload. опрос asks about it and отменитьПлан cancels it. When it
     * is empty, опрос fails the card instead of polling.
     */
    var очередьId by mutableStateOf("")
        internal set
    /**
     * Ids of Telegram posts that the server queued for later. отправить fills this list, and
     * отменитьПлан cancels these ids together with очередьId.
     */
    val очередьТг = mutableStateListOf<String>()
    /**
     * Confirmation text, built by Подтверждение.словами once the post is confirmed, or a Telegram
     * send count on the direct Telegram path.
     */
    var подтверждение by mutableStateOf("")
        internal set
    /**
     * Post value taken from the confirmation reply. запомнитьПубликацию skips recording when it is
     * blank.
     */
    var пост by mutableStateOf("")
        internal set
    /**
     * Publication time in milliseconds; zero means the card is not published.
     */
    var опубликованоМс by mutableStateOf(0L)
        internal set
    /**
     * Set once auto-deletion removed the app file. It stops стеретьВсё from deleting the same uri
     * again and makes сохранитьВГалерею return early. файлПринят clears it.
     */
    var файлУдалён by mutableStateOf(false)
        private set
    var сохраняю by mutableStateOf(false)
        private set
    /**
     * Note under the card: deletion results, plan outcomes and Telegram counts. очиститьКарточку
     * leaves its message here, so the note outlives the reset.
     */
    var заметка by mutableStateOf("")
        internal set
    /**
     * Planned publish time in epoch milliseconds; 0 means publish now. отправить passes it through
     * Таймер.дляСервера.
     */
    var когдаМс by mutableStateOf(0L)
        private set

    /** Состояние подтверждения берётся из общего [Устройство]. */
    val нужноПодтверждение: Boolean get() = Устройство.состояние.нужноПодтверждение
    val ссылкаПодтверждения: String get() = Устройство.состояние.ссылка
    val статусУстройства: String get() = Устройство.состояние.статус
    /**
     * Keeps отменитьПлан from starting a second round while the cancel requests are still running.
     */
    var отменяю by mutableStateOf(false)
        private set
    /**
     * System consent dialog returned by gallery deletion. The UI answers it through
     * послеОкнаУдаления, which clears the field first.
     */
    var окноУдаления: IntentSender? by mutableStateOf(null)
        private set
    /**
     * Hint shown on an empty card after a share that was not a video. Every new receive clears it.
     */
    var подсказкаВхода by mutableStateOf("")
        private set
    /**
     * Number of received files waiting in Принятые. It reads 0 if the queue cannot be read.
     */
    var ещёПринято by mutableIntStateOf(0)
        private set
    /**
     * Called after очиститьКарточку has reset and saved the card.
     */
    var onУбрать: (() -> Unit)? = null
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. Main.immediate makes
     * every state write that follows a withContext(Dispatchers.IO) block run back on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Same preferences file for every card. Each card writes its JSON under its own id, so two
     * cards with the same id overwrite each other.
     */
    private val prefs = ctx.applicationContext.getSharedPreferences("kan491", Context.MODE_PRIVATE)
    /**
     * Creation time in ms. The first receive sets it, очиститьКарточку keeps it, and only изФайла,
     * задатьСоздан or восстановить replace it.
     */
    var создан by mutableStateOf(0L)
        private set
    /**
     * Keeps опрос to a single loop. The loop resets it in finally, so a later call can start
     * polling again.
     */
    private var опросИдёт = false
    /**
     * Keeps auto-deletion from running twice at the same time.
     */
    private var удаляю = false
    /**
     * Start of the current download in ms, used for the remaining-time estimate; 0 means unknown.
     */
    private var началоМс = 0L
    /**
     * Registered at most once by слушатьСеть and removed only in закрыть.
     */
    private var сетьНаблюдатель: ConnectivityManager.NetworkCallback? = null
    /**
     * Current service watcher, so следитьЗаСервисом starts no second loop.
     */
    private var сторожСервиса: Job? = null
    /**
     * Three-second start check of the latest принять. It is cancelled when the file arrives or a
     * new принять begins.
     */
    private var сторожСтарта: Job? = null

    companion object {
        /**
         * Default text for этоНеВидео.
         */
        const val ПОДСКАЗКА_ВХОДА = "Поделись видео из Instagram"
    }

    /**
     * Background cleaning result: "иду" while running, "нет" when nothing came back, "готово" once
     * uri was replaced, and empty before the first check.
     */
    var чистка by mutableStateOf("")
        private set

    /** Хост исходной ссылки или пустая строка. */
    val источник: String
        get() = try {
            if (исходныйUri.isBlank()) {
                ""
            } else {
                Uri.parse(исходныйUri).host.orEmpty()
            }
        } catch (e: Exception) {
            ""
        }

    /**
     * One thumbnail file per card id in ctx.filesDir. Both файлПринят and проверитьЧистку write to
     * it, and очиститьКарточку deletes it.
     */
    internal val файлМиниатюры: File get() = File(ctx.filesDir, "миниатюра_$id.jpg")

    /**
     * Result of стеретьВсё. It holds the bytes freed by the app file and gallery copies together,
     * whether the app file is gone, how many gallery copies were removed or remain, and a consent
     * dialog if the gallery asked for one.
     */
    data class ИтогСтирания(
        val освободилось: Long,
        val видео: Boolean,
        val копийУдалено: Int,
        val копииОстались: Int,
        val окно: IntentSender?,
    )

    /** поток с подсчётом байт: сообщает, сколько уже прочитано */
    private class СчитающийПоток(
        вход: InputStream, private val сообщить: (Long) -> Unit,
    ) : FilterInputStream(вход) {
        // Running total of the bytes that have passed through this stream. сообщить gets the new
        // total after each read that returned data.
        private var прошло = 0L
        // Zero and negative counts, including -1 at end of stream, change nothing and trigger no
        // callback.
        private fun учесть(n: Int) {
            if (n <= 0) return
            прошло += n
            сообщить(прошло)
        }

        // A single-byte read counts one byte unless it returned -1 at end of stream.
        override fun read(): Int = super.read().also { if (it >= 0) учесть(1) }
        // FilterInputStream.read(ByteArray) delegates to this overload, so reads through either
        // array form are counted exactly once. skip is not counted.
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) учесть(it) }
    }

    /** записать состояние в preferences */
    internal fun сохранить() {
        // Writes only the lasting fields. Progress counters, pause, upload percent, service health
        // and busy flags are left out and start fresh after восстановить. Every key here must
        // match the key read in восстановить. Any exception is logged, and the previously saved
        // copy stays in place.
        try {
            val o = JSONObject()
            o.put("имя", имя)
            o.put("подсказка", подсказкаШаринга)
            o.put("uri", uri)
            o.put("миниатюра", миниатюра)
            o.put("размер", размерБайт)
            o.put("выбран", выбран)
            o.put("очередь", очередьId)
            val очередь = JSONArray()
            for (n in очередьТг) очередь.put(n)
            o.put("очередь_тг", очередь)
            o.put("подтверждение", подтверждение)
            o.put("пост", пост)
            o.put("опубликовано_мс", опубликованоМс)
            o.put("файл_удалён", файлУдалён)
            o.put("заметка", заметка)
            val ва = JSONArray()
            for (v in варианты) ва.put(v)
            o.put("варианты", ва)
            o.put("шаг", шаг.name)
            o.put("ошибка", ошибка)
            o.put("этап", этапОшибки)
            o.put("статус", статус)
            o.put("ждёт_сети", ждётСети)
            o.put("источник", исходныйUri)
            o.put("создан", создан)
            o.put("чистка", чистка)
            o.put("когда", когдаМс)
            // apply updates the in-memory preferences at once and finishes the disk write
            // asynchronously.
            prefs.edit().putString(id, o.toString()).apply()
        } catch (e: Exception) {
            Log.w("МоиКаналы", "состояние главной не сохранилось: $e")
        }
    }

    /** ошибка с этапом: запомнить этап и текст, перейти на шаг ОШИБКА */
    internal fun сорвать(этап: String, текст: String) {
        // статус is cleared so the old progress line does not stay beside the error. The step
        // change is saved right away.
        этапОшибки = этап; ошибка = текст; статус = ""; шаг = Шаг.ОШИБКА
        сохранить()
    }

    /**
     * Unregisters the network callback, if there is one, and cancels the scope. After this, any
     * new launch in the scope is cancelled at once, so coroutine-based actions of this instance no
     * longer run.
     */
    fun закрыть() {
        (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.let { cm -> сетьНаблюдатель?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} } }
        сетьНаблюдатель = null
        scope.cancel()
    }

    /** простыми словами: что сломалось и что нажать */
    internal fun человеческаяОшибка(e: Exception): String {
        // Turns an exception into a user message by its class and by substrings of its lowercased
        // message; the first match wins. Example: "HTTP 503 Service Unavailable" matches none of
        // the network, timeout or 4xx texts, then matches "http 5" and gets the 5xx message. Any
        // other message is cut to 200 characters.
        val m = (e.message ?: "").lowercase()
        return when {
            // Earlier checks win. A message that contains both "timeout" and "http 500" gets the
            // timeout text.
            e is UnknownHostException || m.contains("unable to resolve host") ||
                m.contains("failed to connect") || m.contains("connection refused") ->
                "Нет связи с сервером. Проверь интернет и нажми «Повторить»."
            e is SocketTimeoutException || m.contains("timeout") || m.contains("timed out") ->
                "Сервер не ответил вовремя. Повтори — видео уже скачано, заново качать не нужно."
            m.contains("http 401") -> "Сервер не узнал устройство (401). Перезапусти приложение."
            m.contains("http 403") -> "Устройство не подтверждено (403). Подтверди его в Telegram — бот @example_helper_bot."
            m.contains("http 413") -> "Файл слишком большой для сервера (413)."
            m.contains("http 429") -> "Слишком часто (429). Повтори через минуту."
            // Only the 400 case shows the raw message, capped at 120 characters.
            m.contains("http 400") -> "Сервер не принял данные (400): ${e.message?.take(120) ?: ""}"
            m.contains("http 5") -> "Сервер сейчас не может обработать (5xx). Повтори позже."
            else -> (e.message ?: "неизвестная ошибка").take(200)
        }
    }

    /**
     * Опрашивает сервер, пока пост ждёт подтверждения: первые пять минут каждые
     * 10 секунд, затем каждые 30 секунд, и не дольше двадцати минут.
     */
    fun опрос() {
        // Runs only in ЖДЁМ_ПОДТВЕРЖДЕНИЯ, and only one loop at a time.
        if (опросИдёт) return
        if (шаг != Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ) return
        // Without a record id there is nothing to ask about, so the card fails with a retry hint.
        if (очередьId.isBlank()) {
            сорвать("публикация",
                    "Сервер принял файл, но не вернул номер записи — нажми «Повторить».")
            return
        }
        опросИдёт = true
        scope.launch {
            val начало = System.currentTimeMillis()
            try {
                while (isActive && шаг == Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ) {
                    // Each round makes one request on IO. It then checks three outcomes in order:
                    // confirmed, no link, refused. Anything else counts as still pending.
                    val итог = withContext(Dispatchers.IO) { Подтверждение.спросить(очередьId) }
                    // On confirmation ОПУБЛИКОВАНО is saved first. Recording the publication and
                    // auto-deletion run after that, so both already see the new пост.
                    if (итог.постПодтверждён) {
                        подтверждение = Подтверждение.словами(итог)
                        пост = итог.пост
                        статус = ""
                        шаг = Шаг.ОПУБЛИКОВАНО
                        сохранить()
                        запомнитьПубликацию(итог.когда)
                        удалитьПослеПодтверждения()
                        return@launch
                    }
                    // No link: the card goes back to ГОТОВО with the post cleared, so it can be
                    // published again. The note gives ПравилоУдаления's reason for keeping the
                    // file.
                    if (итог.безСсылки) {
                        пост = ""
                        подтверждение = ""
                        статус = ""
                        шаг = Шаг.ГОТОВО
                        заметка = ПравилоУдаления.причинаОставить(итог.статус, итог.пост)
                        сохранить()
                        return@launch
                    }
                    // Refused: an empty reason is replaced with a fixed text saying the post was
                    // not found in the feed.
                    if (итог.отказ) {
                        val причина = итог.причина
                        сорвать("публикация",
                                "Пост в канал не попал. " + (if (причина.isBlank()) "сторож не нашёл его в ленте" else причина))
                        return@launch
                    }
                    // Pending: only the status line changes. A "нет_связи" status keeps the
                    // previous confirmation text instead of clearing it.
                    статус = Подтверждение.словами(итог)
                    if (итог.статус != "нет_связи") {
                        подтверждение = ""
                    }
                    // Elapsed time sets the pace. Example: at 240000 ms the next ask comes after
                    // 10 s, and at 360000 ms after 30 s. After 1200000 ms the loop returns with
                    // the step unchanged, and a new опрос call starts a fresh window.
                    val прошло = System.currentTimeMillis() - начало
                    if (прошло > 1200000L) return@launch
                    delay(if (прошло < 300000L) 10000L else 30000L)
                }
            } finally {
                опросИдёт = false
            }
        }
    }

    /**
     * Runs only after a confirmed post, and only when УдалениеПослеПубликации allows it. If
     * ПравилоУдаления refuses for this post, its reason goes into заметка and nothing is deleted.
     */
    private fun удалитьПослеПодтверждения() {
        if (!УдалениеПослеПубликации.включено(ctx)) return
        if (удаляю) return
        if (uri.isBlank() && имя.isBlank()) return
        if (!ПравилоУдаления.можноУдалить("done", пост)) {
            заметка = ПравилоУдаления.причинаОставить("done", пост)
            сохранить()
            return
        }
        // The flag stays set until the IO deletion returns.
        удаляю = true
        scope.launch {
            val итог = withContext(Dispatchers.IO) { стеретьВсё() }
            удаляю = false
            // файлУдалён is set only when the app file is gone and a uri exists. That branch also
            // drops the cached frame and logs the removal.
            if (итог.видео && uri.isNotBlank()) {
                файлУдалён = true
                КадрВидео.забыть(uri)
                ЖурналПриёма.удаление(ctx, "авто", очередьId, пост, итог.освободилось)
            }
            // A non-null dialog means the gallery needs user consent. The answer arrives through
            // послеОкнаУдаления.
            окноУдаления = итог.окно
            // Metrics are reported only when something was freed or removed.
            if (итог.освободилось > 0L || итог.копийУдалено > 0) {
                Метрики.удалениеПослеПубликации(ctx, итог.освободилось,
                        УдалениеПослеПубликации.idРолика(uri), "max", true, "")
            }
            // The first matching case sets the note. When there is no consent dialog, the app file
            // was not removed and no gallery copy remains, the previous note stays.
            заметка = when {
                итог.окно != null ->
                    "Галерея просит подтверждение — разреши удаление в окне системы."
                итог.видео && итог.копииОстались == 0 && итог.копийУдалено > 0 ->
                    "Видео удалено полностью: из приложения и из галереи."
                итог.видео && итог.копииОстались == 0 ->
                    "Видео удалено с телефона."
                итог.копииОстались > 0 ->
                    "Файл в приложении стёрт, копию в галерее удалить не удалось."
                else -> заметка
            }
            сохранить()
        }
    }

    /** Время публикации приходит в секундах; без него берётся текущее. */
    private fun запомнитьПубликацию(когда: Long) {
        if (пост.isBlank()) return
        // Example: когда = 0 uses the current time in seconds, and когда = 90 gives опубликованоМс
        // = 90000. Without a record id the entry id becomes "ролик-" followed by those seconds.
        val момент = if (когда <= 0L) System.currentTimeMillis() / 1000L else когда
        опубликованоМс = 1000L * момент
        Опубликованные.запомнить(ctx, Опубликованные.Запись(
                if (очередьId.isBlank()) "ролик-$момент" else очередьId, имя, момент,
                пост, uri, миниатюра, "Макс", размерБайт))
    }

    /** Файл принят — ставим его в фоновое скачивание (DownloadService).
     *  `подсказкаИзвне` — текст, с которым пришёл файл. */
    fun принять(источник: Uri, имяФайла: String, подсказкаИзвне: String) {
        // Resets the per-file fields, marks the card СКАЧИВАНИЕ and saves before starting the
        // service. If the process dies right after, восстановить finds a download with no running
        // service and fails it.
        if (создан <= 0L) создан = System.currentTimeMillis()
        // A blank file name is replaced with "видео_" plus the current milliseconds and ".mp4".
        имя = имяФайла.ifBlank { "видео_${System.currentTimeMillis()}.mp4" }
        подсказкаШаринга = подсказкаИзвне.trim()
        uri = ""; миниатюра = ""; подсказкаВхода = ""; варианты.clear(); выбран = 0
        пишу = false; ошибка = ""; этапОшибки = ""; ждётСети = false; процентОтправки = -1
        процент = -1; принятоБайт = 0; всегоБайт = 0; пауза = false; началоМс = System.currentTimeMillis()
        размерБайт = 0; очередьId = ""; подтверждение = ""; файлУдалён = false
        сохраняю = false; заметка = ""
        шаг = Шаг.СКАЧИВАНИЕ
        статус = "Скачиваю видео…"
        исходныйUri = источник.toString()
        сохранить()
        // The service gets the source and the name as "copy_uri" and "copy_name". It is started
        // with startForegroundService on API 26 and up, and with startService below.
        val srv = Intent(ctx, DownloadService::class.java)
            .putExtra("copy_uri", источник.toString())
            .putExtra("copy_name", имя)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(srv) else ctx.startService(srv)
        } catch (e: Exception) {
            сорвать("скачивание", "Не удалось начать скачивание: ${e.message ?: "служба не запустилась"}")
            return
        }
        // Сторож старта: если за 3 секунды не принято ни одного байта,
        // карточка уходит в ошибку, а не висит со «Скачиваю видео…».
        сторожСтарта?.cancel()
        // The previous watcher is cancelled first, so only the latest принять can fail the card.
        сторожСтарта = scope.launch {
            delay(3000)
            // After 3000 ms with no bytes, the message depends on the service. If it is no longer
            // running, the source file is blamed. If it is still running, the silent start is
            // reported.
            if (шаг == Шаг.СКАЧИВАНИЕ && принятоБайт <= 0 && !DownloadService.running) {
                сорвать("скачивание_старт", "Не удалось начать скачивание. Файл не открылся — приложение-отправитель закрыло доступ или файл удалён.")
            } else if (шаг == Шаг.СКАЧИВАНИЕ && принятоБайт <= 0) {
                сорвать("скачивание_старт", "Не удалось начать скачивание: за 3 секунды не принято ни одного байта.")
            }
        }
    }

    /** Служба сообщает прогресс: процент, принятые и всего байт.
     *  Момент старта замера ставится, если ещё не задан. */
    fun прогресс(значение: Int, байт: Long = 0, всего: Long = 0) {
        // Only positive byte values overwrite the counters, so a report of 0 keeps the last known
        // figures. The percent is always taken as given, including -1.
        процент = значение; if (байт > 0) принятоБайт = байт; if (всего > 0) всегоБайт = всего
        if (началоМс <= 0) началоМс = System.currentTimeMillis()
    }

    /** Сколько осталось до конца скачивания, словом; пусто вне скачивания и на паузе. */
    fun осталосьСловом(): String {
        if (шаг != Шаг.СКАЧИВАНИЕ || пауза) return ""
        // Elapsed time counts from началоМс. With no start time, 0 is passed and the estimate is
        // left to Формат.осталось.
        val прошло = if (началоМс > 0) System.currentTimeMillis() - началоМс else 0L
        return Формат.осталось(принятоБайт, всегоБайт, прошло)
    }

    /** Строка размера для прогресса: принято из всего — см. Формат. */
    fun размерыСловом(): String = Формат.из(принятоБайт, всегоБайт)

    /** Ставит скачивание на паузу. */
    fun поставитьПаузу() {
        if (шаг != Шаг.СКАЧИВАНИЕ || пауза) return
        пауза = true
        // The flag is set before the action string is sent through DownloadService.команда.
        DownloadService.команда(ctx, "ru.jalsanix.app.COPY_PAUSE")
    }

    /** Снимает скачивание с паузы. */
    fun продолжить() {
        if (шаг != Шаг.СКАЧИВАНИЕ || !пауза) return
        пауза = false
        DownloadService.команда(ctx, "ru.jalsanix.app.COPY_RESUME")
    }

    /** Отмена скачивания: служба работает → шлём ей команду отмены,
     *  иначе карточку гасим сами. */
    fun отменить() {
        if (шаг != Шаг.СКАЧИВАНИЕ) return
        пауза = false
        // With the service gone no one would answer a cancel command, so the card resets itself
        // right away.
        if (DownloadService.running) DownloadService.команда(ctx, "ru.jalsanix.app.COPY_CANCEL")
        else отмененоСкачивание()
    }

    /** Ссылка не дала видео — карточку уводим в ошибку. */
    fun сбойСсылки(причина: String) {
        этапОшибки = "ссылка"
        ошибка = причина.ifBlank { "Ссылка не дала видео. Поделитесь прямой ссылкой на ролик." }
        статус = ""; процент = -1; пауза = false; шаг = Шаг.ОШИБКА
        сохранить()
    }

    /** Скачать видео по вставленной ссылке через DownloadService. */
    fun скачатьПоСсылке(ссылка: String) {
        // A link that СсылкаПриёма.годная rejects returns without touching the card.
        val годная = СсылкаПриёма.годная(ссылка) ?: return
        if (создан <= 0L) создан = System.currentTimeMillis()
        исходныйUri = годная
        имя = СсылкаПриёма.домен(годная).ifBlank { "ссылка" }
        uri = ""; миниатюра = ""; подсказкаВхода = ""; варианты.clear(); выбран = 0
        пишу = false; ошибка = ""; этапОшибки = ""; ждётСети = false; процентОтправки = -1
        процент = -1; принятоБайт = 0; всегоБайт = 0; пауза = false; началоМс = System.currentTimeMillis()
        шаг = Шаг.СКАЧИВАНИЕ
        статус = "Скачиваю видео…"
        сохранить()
        val домен = СсылкаПриёма.домен(годная).ifBlank { "ссылка" }
        Диагностика.записать(ctx, "поделились ссылкой", "$домен · ${Диагностика.обрывок(годная)}")
        ЖурналПриёма.записать(ctx, "поделились ссылкой", "$домен · $годная")
        // The link reaches the service under the key "ссылка". Unlike принять, this path has no
        // three-second start check.
        val srv = Intent(ctx, DownloadService::class.java).putExtra("ссылка", годная)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(srv) else ctx.startService(srv)
        } catch (e: Exception) {
            сорвать("скачивание", "Не удалось начать скачивание: ${e.message ?: "служба не запустилась"}")
        }
    }

    /** Запоминает исходную ссылку карточки, если она годная. */
    fun задатьИсточник(ссылка: String) {
        // Saves only a link that СсылкаПриёма.годная accepts, and stores the form that it
        // returned.
        val годная = СсылкаПриёма.годная(ссылка) ?: return
        исходныйUri = годная; сохранить()
    }

    /** Скачивание отменено: карточку гасим с сообщением. */
    fun отмененоСкачивание() {
        // ОШИБКА is accepted too, so a cancel that arrives after a failure still clears the card.
        if (шаг != Шаг.СКАЧИВАНИЕ && шаг != Шаг.ОШИБКА) return
        пауза = false
        очиститьКарточку("Скачивание отменено. Файл не сохранился.")
    }

    /** Служба приняла файл: карточка переходит к описанию. */
    fun файлПринят(новыйUri: String, имяФайла: String, размер: Long) {
        // Cancels the start check first so it cannot fail a file that has already arrived.
        сторожСтарта?.cancel()
        uri = новыйUri; if (имяФайла.isNotBlank()) имя = имяФайла
        // The step becomes ОПИСАНИЕ and is saved before the thumbnail, description and cleaning
        // work starts. Those three then run side by side.
        размерБайт = размер; процент = 100
        // Последний прогресс мог не прийти — всего байт добиваем размером файла.
        пауза = false; if (всегоБайт <= 0) всегоБайт = размер
        статус = ""; ошибка = ""; этапОшибки = ""; шаг = Шаг.ОПИСАНИЕ
        файлУдалён = false
        сохранить()
        // Миниатюра готовится в фоне; пустой результат карточку не меняет.
        scope.launch {
            // The thumbnail goes into this card's file. If cleaning later replaces the uri,
            // проверитьЧистку writes the same file again.
            val m = withContext(Dispatchers.IO) {
                if (КадрВидео.сохранитьМиниатюру(ctx, новыйUri, файлМиниатюры)) файлМиниатюры.absolutePath else ""
            }
            if (m.isNotBlank()) { миниатюра = m; сохранить() }
        }
        // описать does nothing if имя is blank or a request is already running.
        описать()
        проверитьЧистку()
    }

    /** Приём файла сорвался. */
    fun сбойПриёма(текст: String) = сорвать("скачивание", "Файл не скачался: $текст")

    /** Начинает фоновый приём файла: карточка переходит в СКАЧИВАНИЕ с чистым прогрессом. */
    fun начатьПриёмФоном(имена: List<String> = emptyList(), всего: Long = 0L, началиМс: Long = 0L) {
        if (шаг == Шаг.СКАЧИВАНИЕ) return    // приём уже идёт
        if (создан <= 0L) создан = System.currentTimeMillis()
        // Display name from the first entry. Example: ["a.mp4", "b.mp4", "c.mp4"] gives "a.mp4 (и
        // ещё 2)". An empty list gives the generic share label.
        val обложка = имена.firstOrNull().orEmpty().trim()
        имя = when {
            имена.size > 1 && обложка.isNotBlank() -> "$обложка (и ещё ${имена.size - 1})"
            обложка.isNotBlank() -> обложка
            else -> "Приём из «Поделиться»"
        }
        uri = ""
        миниатюра = ""
        варианты.clear()
        выбран = 0
        ошибка = ""
        этапОшибки = ""
        процент = -1          // ещё ничего не пришло — показываем «скачиваю», а не «0%»
        принятоБайт = 0L
        // A non-positive total is stored as 0, which means the size is unknown.
        всегоБайт = if (всего > 0L) всего else 0L
        пауза = false
        // Отсчёт начинается с переданного момента, а без него — с текущего.
        началоМс = if (началиМс > 0L) началиМс else System.currentTimeMillis()
        шаг = Шаг.СКАЧИВАНИЕ
        статус = "Скачиваю видео…"
        сохранить()
    }

    /** Уточняет имя, размер и начало отсчёта уже идущего приёма. */
    fun уточнитьПриём(имена: List<String>, всего: Long, началиМс: Long) {
        // Renames only while still downloading. Size and start time are filled only when not yet
        // known, so values that arrived earlier win.
        val обложка = имена.firstOrNull().orEmpty().trim()
        if (шаг == Шаг.СКАЧИВАНИЕ && обложка.isNotBlank()) {
            имя = if (имена.size > 1) "$обложка (и ещё ${имена.size - 1})" else обложка
        }
        if (всего > 0L && всегоБайт <= 0L) всегоБайт = всего
        // Начало отсчёта ставится, только если его ещё нет.
        if (началиМс > 0L && началоМс <= 0L) началоМс = началиМс
        сохранить()
    }

    /** Приём оборвался на середине: карточка уходит в ошибку. */
    fun приёмПрерван() {
        этапОшибки = "скачивание_прерван"
        ошибка = "Приём прервался: приложение закрыли посреди копирования. Поделитесь видео ещё раз."
        статус = ""
        процент = -1
        шаг = Шаг.ОШИБКА
        сохранить()
    }

    /** Файл принят; [время], если задано, становится временем создания карточки. */
    fun изФайла(uriФайла: String, имяФайла: String, размер: Long, время: Long) {
        // A positive время overrides создан before the file is accepted; 0 or less keeps the
        // current value.
        if (время > 0L) создан = время
        файлПринят(uriФайла, имяФайла, размер)
    }

    /** Пришло не видео: на пустой карточке показывается подсказка, иначе — статус. */
    fun этоНеВидео(текст: String = ПОДСКАЗКА_ВХОДА) {
        // On an empty card the hint replaces any error. On a busy card only the status line
        // changes, and the file and step stay as they were.
        if (шаг == Шаг.ПУСТО) {
            подсказкаВхода = текст
            статус = ""
            ошибка = ""
            этапОшибки = ""
        } else {
            статус = "$текст Прежняя карточка осталась на месте."
        }
    }

    /**
     * Берёт следующий принятый файл из очереди, если карточка пуста.
     * Возвращает true, если файл взят в работу.
     */
    fun подхватить(): Boolean {
        // The counter is refreshed both before and after taking, so it stays correct even when
        // nothing is taken.
        обновитьПринятые()
        if (шаг != Шаг.ПУСТО) return false
        val запись = try {
            Принятые.взятьСледующее(ctx)
        } catch (e: Exception) {
            Log.w("МоиКаналы", "очередь принятых: $e")
            null
        }
        // A failure to read the queue is logged and treated as an empty queue.
        if (запись == null) return false
        подсказкаШаринга = запись.подсказка
        // The source link is cleared, so a later download failure on this card skips повторить's
        // source-link branches.
        исходныйUri = ""
        заметка = ""
        варианты.clear()
        выбран = 0
        файлПринят(запись.uri, запись.имя, запись.размер)
        обновитьПринятые()
        return true
    }

    /** Файл принят в фоне: берётся сразу, если карточка пуста или её приём сорвался. */
    fun принятоФоном(uriНовый: String, имяФайла: String, размер: Long) {
        // && binds tighter than ||. The card takes the file when it is empty, or when it failed at
        // any stage starting with "скачивание". Otherwise the file is not removed from Принятые
        // here and only the counter changes.
        if (шаг == Шаг.ПУСТО || шаг == Шаг.ОШИБКА && этапОшибки.startsWith("скачивание")) {
            try {
                Принятые.убрать(ctx, uriНовый)
            } catch (e: Exception) {
                Log.w("МоиКаналы", "очередь принятых: $e")
            }
            файлПринят(uriНовый, имяФайла, размер)
        }
        обновитьПринятые()
    }

    /** Обновляет счётчик файлов, ждущих в очереди. */
    fun обновитьПринятые() {
        // Any error while reading the queue shows up as 0.
        ещёПринято = try { Принятые.размер(ctx) } catch (e: Exception) { 0 }
    }

    /** Просит сервер написать описание в заданном тоне; результат добавляется новым вариантом. */
    fun описать(тон: Описание.Тон = Описание.Тон.ПЕРЕПИСАТЬ) {
        // Needs a non-blank name; otherwise it returns with no state change.
        if (пишу || имя.isBlank()) return
        пишу = true
        ошибка = ""; этапОшибки = ""
        // The status text depends on the case: first variant, an edit of the current text
        // (тон.правитГотовый), or a fresh rewrite.
        if (варианты.isEmpty()) {
            шаг = Шаг.ОПИСАНИЕ
            статус = "Описание пишет сервер…"
        } else if (тон.правитГотовый) {
            статус = when (тон) {
                Описание.Тон.КОРОЧЕ -> "Сервер сокращает текст…"
                Описание.Тон.ДЛИННЕЕ -> "Сервер дописывает текст…"
                else -> "Сервер добавляет эмодзи…"
            }
        } else {
            статус = "Сервер пишет другой вариант…"
        }
        сохранить()
        // Снимок вариантов берётся до запуска.
        val прежние = варианты.toList()
        // The prompt is built from the variant selected now. Selecting another variant during the
        // request does not change it.
        val подсказка = подсказка(тон)
        scope.launch {
            try {
                // On success the new text is appended and selected. Any successful reply also
                // marks the service as reachable.
                val текст = withContext(Dispatchers.IO) { Описание.сгенерировать(подсказка, прежние) }
                сервисЖив = true
                варианты.add(текст)
                выбран = варианты.lastIndex
                шаг = Шаг.ГОТОВО
                статус = ""
                ошибка = ""
            } catch (e: Exception) {
                // A 403 refreshes the device state, and network or 5xx errors start the service
                // watcher. Then the card fails at stage "описание".
                учестьОтказ(e)
                еслиСерверМолчит(e)
                сорвать("описание", "Сервер не написал описание. ${человеческаяОшибка(e)}")
            } finally {
                пишу = false
                сохранить()
            }
        }
    }

    /**
     * Пишет ещё один вариант описания в заданном тоне, если карточка в ГОТОВО или ОШИБКА
     * и файл на месте. Из ОШИБКИ карточка сначала возвращается в ГОТОВО.
     */
    fun другойВариант(тон: Описание.Тон) {
        if (пишу) return
        // Works only from ГОТОВО or ОШИБКА, and only when a file is present.
        if (шаг != Шаг.ГОТОВО && шаг != Шаг.ОШИБКА) return
        if (uri.isBlank()) return        // файла нет — писать не по чему
        // Сервис недоступен — сначала проверить его.
        if (!сервисЖив) { проверитьСервис(); return }
        // Coming from ОШИБКА, the error is cleared first, so описать starts from a clean ГОТОВО
        // card.
        if (шаг == Шаг.ОШИБКА) {
            ошибка = ""; этапОшибки = ""; шаг = Шаг.ГОТОВО
            статус = ""
        }
        описать(тон)
    }

    /** Ещё один вариант в тоне «переписать». */
    fun новыйВариант() = другойВариант(Описание.Тон.ПЕРЕПИСАТЬ)

    /**
     * Asks the server once whether the service is alive. Only one check runs at a time, and only
     * in ГОТОВО or ОШИБКА. A negative answer hands over to следитьЗаСервисом.
     */
    fun проверитьСервис() {
        if (проверяюСервис) return
        if (шаг != Шаг.ГОТОВО && шаг != Шаг.ОШИБКА) return
        проверяюСервис = true
        scope.launch {
            val жив = withContext(Dispatchers.IO) { Uploader.сервисЖив() }
            сервисЖив = жив
            проверяюСервис = false
            // Не проснулся — дальше следит фоновый цикл, он сам себя погасит.
            if (!жив) следитьЗаСервисом()
        }
    }

    // Раз в 15 секунд спрашивает сервер, пока сервис не оживёт.
    private fun следитьЗаСервисом() {
        // Does nothing while a watcher is already active. The loop waits 15 s before each ask, so
        // the first recheck comes 15 s after the failure. It ends as soon as сервисЖив turns true
        // from any source.
        val сторож = сторожСервиса
        if (сторож != null && сторож.isActive) return
        сторожСервиса = scope.launch {
            while (!сервисЖив) {
                delay(15_000L)
                if (withContext(Dispatchers.IO) { Uploader.сервисЖив() }) сервисЖив = true
                if (сервисЖив) return@launch
            }
        }
    }

    // Сетевой сбой или 5xx — считаем сервис упавшим и начинаем следить за ним.
    private fun еслиСерверМолчит(e: Exception) {
        // Unresolved hosts, timeouts, refused connections and any message containing "http 5" mark
        // the service as down. Other errors, such as 4xx, leave сервисЖив unchanged.
        val n = (e.message ?: "").lowercase()
        val сеть = e is UnknownHostException
            || e is SocketTimeoutException
            || n.contains("unable to resolve host")
            || n.contains("failed to connect")
            || n.contains("connection refused")
            || n.contains("http 5")   // 5xx — сервер жив телом, а головой нет
            || n.contains("http 502")
            || n.contains("http 503")
            || n.contains("http 504")
        if (!сеть) return
        сервисЖив = false
        следитьЗаСервисом()
    }

    // === ВЫБОР ВАРИАНТА ===
    fun выбрать(индекс: Int) {
        // Out-of-range indexes are ignored, including every index when there are no variants.
        if (индекс < 0 || индекс >= варианты.size) return
        выбран = индекс
        сохранить()
    }

    /**
     * Combines the name, the shared text, the selected variant (empty if there is none) and all
     * variants for Описание.подсказка.
     */
    private fun подсказка(тон: Описание.Тон): String =
        Описание.подсказка(имя, подсказкаШаринга, варианты.getOrNull(выбран) ?: "", варианты.toList(), тон)

    // === ПЛАНИРОВАНИЕ ===
    fun задатьВремя(мс: Long) {
        // Only in ГОТОВО or ОШИБКА. A negative time becomes 0, which means publish now.
        if (шаг != Шаг.ГОТОВО && шаг != Шаг.ОШИБКА) return
        когдаМс = мс.coerceAtLeast(0L)
        // Новое время — значит попробовать ещё раз: с тем же вариантом,
        // без повторного анализа.
        if (шаг == Шаг.ОШИБКА) {
            ошибка = ""
            этапОшибки = ""
            шаг = Шаг.ГОТОВО
        }
        статус = ""
        заметка = ""
        сохранить()
    }

    /**
     * Drops the planned time, so the next отправить publishes immediately.
     */
    fun вернутьсяКСейчас() {
        if (шаг != Шаг.ГОТОВО && шаг != Шаг.ОШИБКА) return
        когдаМс = 0L
        заметка = ""
        сохранить()
    }

    // Снимает запланированные записи на сервере: основную и записи для Telegram.
    fun отменитьПлан() {
        // Collects the main record and the Telegram records without blanks or duplicates, cancels
        // each one on IO, then picks one of three outcomes.
        if (шаг != Шаг.ЗАПЛАНИРОВАНО) return
        if (отменяю) return
        val записи = ArrayList<String>()
        if (очередьId.isNotBlank()) записи.add(очередьId)
        for (id in очередьТг) {
            if (id.isNotBlank() && !записи.contains(id)) записи.add(id)
        }
        // With no ids the card stays ЗАПЛАНИРОВАНО, and only the note changes. This note is not
        // saved.
        if (записи.isEmpty()) {
            заметка = "Сервер не дал номер записи — отменить нечего. Обнови карточку."
            return
        }
        отменяю = true
        заметка = ""
        scope.launch {
            var сбой: Exception? = null
            var нетНаСервере = 0
            try {
                withContext(Dispatchers.IO) {
                    // Every record is attempted even after a failure; сбой keeps the first error
                    // that is not a missing record.
                    for (id in записи) {
                        try {
                            Uploader.cancel(id)
                        } catch (e: Exception) {
                            // Записи, которых на сервере уже нет, считаем отдельно.
                            if (ОтменаПлана.записьПропала((e.message ?: "").take(200))) нетНаСервере++
                            else if (сбой == null) сбой = e
                        }
                    }
                }
            } finally {
                отменяю = false
            }
            // Example: two records both reported missing give the missing-record note. One missing
            // and one cancelled give the normal cancel note. Any other failure keeps the card
            // ЗАПЛАНИРОВАНО with an error note.
            if (нетНаСервере == записи.size) {
                шаг = Шаг.ГОТОВО
                когдаМс = 0L
                статус = ""
                заметка = "Такой записи на сервере уже нет — план снят, можно опубликовать заново."
            } else if (сбой == null) {
                шаг = Шаг.ГОТОВО
                когдаМс = 0L
                статус = ""
                заметка = "План отменён — пост не выйдет. Можно выбрать время заново."
                Диагностика.записать(ctx, "план отменён", "записей " + записи.size + ": " + записи.joinToString(","))
            } else {
                заметка = "Не отменилось: " + человеческаяОшибка(сбой!!)
            }
            if (сбой != null) {
                Диагностика.записать(
                    ctx,
                    "отмена плана не удалась",
                    "записи " + записи.joinToString(",") + " · " + Диагностика.словами(сбой!!)
                )
            }
            // Ids are dropped only when the plan is gone. After a failure they stay, so the cancel
            // can be tried again.
            if (шаг == Шаг.ГОТОВО) {
                очередьТг.clear()
                очередьId = ""
            }
            сохранить()
        }
    }

    /**
     * Button caption built by Таймер from the planned time and the current time.
     */
    fun подписьПубликации(): String {
        return Таймер.подписьКнопки(когдаМс, System.currentTimeMillis())
    }

    // ── Куда публикует.
    private fun целиПубликации(): List<ПубликацияВКаналы.Цель> {
        // Выбор каналов не настроен — запасной путь через max.
        if (!ВыборКаналов.настроено(ctx))
            // Without a channel choice, publishing goes only to the "max" target, and only if
            // КаналыПубликации.макс allows it. Otherwise the list is empty and одобрить fails.
            return if (КаналыПубликации.макс(ctx)) listOf(ПубликацияВКаналы.Цель("max", "")) else emptyList()
        return ПубликацияВКаналы.цели(ВыборКаналов.набор(ctx))
    }
    fun подписьКаналов(): String = ПубликацияВКаналы.подпись(целиПубликации())

    /**
     * Entry point of the publish action. It needs ГОТОВО, a file and a non-blank selected variant.
     * The first check only spells out the in-flight steps that are refused.
     */
    fun одобрить() {
        if (шаг == Шаг.ПУБЛИКАЦИЯ || шаг == Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ || шаг == Шаг.ОПУБЛИКОВАНО) return
        if (шаг != Шаг.ГОТОВО || uri.isBlank() || варианты.getOrNull(выбран).orEmpty().isBlank()) return
        val цели = целиПубликации()
        // An empty target list fails the card with no stage, so a later повторить goes through its
        // generic ОШИБКА branch.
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
        // More than one max target is refused before anything is sent.
        val макс = ПубликацияВКаналы.максов(цели)
        if (макс > 1) {
            ошибка = "Включено несколько каналов Макса, а сервер публикует только в один. Оставь один тумблер Макса — остальные можно включить позже."
            этапОшибки = ""
            статус = ""
            шаг = Шаг.ОШИБКА
            сохранить()
            return
        }
        // Offline: the card stays ГОТОВО with ждётСети set. A network callback calls отправить
        // once a network appears.
        if (!естьСеть()) {
            ждётСети = true
            слушатьСеть()
            ошибка = ""
            статус = "Нет связи. Видео и описание остались на месте — отправлю сам, как только связь появится."
            сохранить()
            return
        }
        отправить()
    }

    /**
     * Performs the publish: Telegram channels first, one after another, then the max upload if
     * that target is on. Targets are read again here, so a channel change made after одобрить is
     * taken into account.
     */
    private fun отправить() {
        val текст = варианты.getOrNull(выбран).orEmpty()
        if (uri.isBlank() || текст.isBlank()) return
        val цели = целиПубликации()
        val вМакс = ПубликацияВКаналы.вМакс(цели)
        val вТелеграм = ПубликацияВКаналы.телеграм(цели)
        // Таймер.дляСервера turns the planned time into the value sent to the server. 0 means
        // immediate, and когдаМс is then reset to 0.
        val свободное = Таймер.дляСервера(когдаМс, System.currentTimeMillis())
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
            // Telegram channels are always sent first, even when вМакс is set, because the Max
            // branch folds okCount, failCount and the queued count into its note.
            try {
                // Telegram: идём по всем каналам. Прогресс
                // -1 — крутилка без процентов.
                val queueIds = mutableListOf<String>()
                var okCount = 0
                var failCount = 0
                // Each channel is uploaded separately on IO. runCatching turns any exception into
                // a null reply, so a failing channel is counted as failed and the loop goes on.
                for (channel in вТелеграм) {
                    процентОтправки = -1
                    val reply = withContext(Dispatchers.IO) {
                        runCatching { залитьВТелеграм(текст, channel.ид, свободное) }.getOrNull()
                    }
                    // A reply counts as accepted only with "ok": true. Its id is kept only if
                    // "queued" is also true and the id is non-blank.
                    if (reply?.optBoolean("ok", false) == true) {
                        okCount++
                        val queueId = reply.optString("id", "")
                        val queued = reply.optBoolean("queued", false)
                        if (queued) {
                            if (queueId.isNotBlank()) queueIds.add(queueId)
                        }
                    } else {
                        failCount++
                    }
                }
                очередьТг.clear()
                очередьТг.addAll(queueIds)

                // Telegram only: итогТг decides between failure, all scheduled, and published.
                if (!вМакс) {
                    if (ПубликацияВКаналы.итогТг(okCount, queueIds.size) == ПубликацияВКаналы.ИтогТг.НЕТ) {
                        процентОтправки = -1
                        сорвать(
                            "публикация",
                            "Телеграм не принял видео ни в один канал. Ролик и описание на месте — нажми «Повторить»."
                        )
                        return@launch
                    }
                    if (ПубликацияВКаналы.итогТг(okCount, queueIds.size) == ПубликацияВКаналы.ИтогТг.ЗАПЛАНИРОВАНО) {
                        шаг = Шаг.ЗАПЛАНИРОВАНО
                        статус = "Стоит в очереди Телеграма"
                        пост = ""
                        подтверждение = ""
                        // Channels that failed during scheduling are mentioned in the note. They
                        // are not retried automatically.
                        заметка = if (failCount > 0) {
                            "Телеграм не принял $failCount канал(ов) — их пост не запланирован."
                        } else ""
                        сохранить()
                        Метрики.событие(ctx, "publish", true, null, "", null, "tg")
                        Диагностика.записать(
                            ctx,
                            "публикация поставлена на время",
                            "Телеграм · записи " + queueIds.joinToString(",") +
                                " · слот " + Таймер.времяСтрокой(когдаМс) +
                                " · unix " + свободное
                        )
                        return@launch
                    }
                    // Published directly: пост stays empty, so this path has no confirmation
                    // polling and no auto-deletion.
                    шаг = Шаг.ОПУБЛИКОВАНО
                    статус = ""
                    пост = ""
                    подтверждение = "Отправлено в Телеграм: " + okCount
                    // Note precedence: queued channels first, then a planned time the server did
                    // not apply, then failures.
                    заметка = when {
                        queueIds.isNotEmpty() ->
                            "Часть каналов запланирована (" + queueIds.size +
                                "), остальные вышли сразу."
                        свободное > 0 ->
                            "Сервер не принял время — пост вышел сразу."
                        failCount > 0 ->
                            "Телеграм не принял $failCount канал(ов) — нажми «Опубликовать» ещё раз."
                        else -> ""
                    }
                    опубликованоМс = System.currentTimeMillis()
                    сохранить()
                    Метрики.событие(ctx, "publish", true, null, "", null, "tg")
                    Диагностика.записать(
                        ctx,
                        "публикация в Телеграм",
                        "ушло $okCount · не ушло $failCount · запланировано ${queueIds.size}"
                    )
                    return@launch
                }

                // Макс: отдаём серверу.
                val uploadReply = withContext(Dispatchers.IO) {
                    // Blocking upload on IO. Progress comes from the counting stream inside
                    // залить.
                    залить(текст, свободное, цели)
                }
                процентОтправки = -1
                // A reply that is not JSON gives a null resp. The id then becomes empty and the
                // duplicate flag reads false.
                val resp = runCatching { JSONObject(uploadReply) }.getOrNull()
                val queueId = resp?.optString("id", "") ?: ""
                очередьId = queueId
                Метрики.событие(ctx, "publish", true, null, "", null, "max")

                // With a planned time the card becomes ЗАПЛАНИРОВАНО. заметкаСТелеграмом merges
                // the Telegram counts into the note.
                if (свободное > 0) {
                    шаг = Шаг.ЗАПЛАНИРОВАНО
                    статус = "Стоит в очереди канала"
                    заметка = заметкаСТелеграмом(
                        if (resp?.optBoolean("duplicate", false) == true)
                            "Этот файл уже был в очереди — второй раз не отправлял."
                        else "",
                        okCount, failCount, queueIds.size
                    )
                    ждётСети = false
                    сохранить()
                    Диагностика.записать(ctx, "публикация поставлена на время", "запись " + queueId + " · слот " + Таймер.времяСтрокой(когдаМс) + " · unix " + свободное)
                } else {
                    if (resp?.optBoolean("duplicate", false) == true) {
                        статус = "Этот файл уже в очереди канала — второй раз не отправляю, жду подтверждения."
                    } else {
                        статус = "Отправлено. Жду подтверждения от канала…"
                    }
                    заметка = заметкаСТелеграмом("", okCount, failCount)
                    Диагностика.записать(ctx, "публикация принята", "запись " + queueId + " · ждём подтверждения канала")
                    шаг = Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ
                    ждётСети = false
                    сохранить()
                    // Polling starts only after the step and id are saved. With an empty id, опрос
                    // fails the card at once.
                    опрос()
                }
            } catch (e: Exception) {
                // Telegram upload errors are absorbed per channel, so this mainly catches the max
                // path. Without a network the card goes back to ГОТОВО and waits. Otherwise a 403
                // refreshes the device state and the card fails at stage "публикация".
                процентОтправки = -1
                if (!естьСеть()) {
                    шаг = Шаг.ГОТОВО
                    ждётСети = true
                    слушатьСеть()
                    статус = "Связь пропала во время отправки. Отправлю сам, как только она вернётся."
                    сохранить()
                } else {
                    учестьОтказ(e)
                    Диагностика.записать(ctx, "публикация не удалась", "код " + Метрики.код(e) + " · " + Диагностика.словами(e))
                    сорвать("публикация", "Канал не ответил. " + человеческаяОшибка(e))
                }
            }
        }
    }

    @Throws(Exception::class)
    internal fun залитьВТелеграм(текст: String, chatId: String, поВремени: Long): JSONObject? {
        // Opens the file from uri. A null stream means the content provider no longer has the
        // file.
        val stream = ctx.contentResolver.openInputStream(Uri.parse(uri))
            ?: throw Exception("файл не открывается — его больше нет на телефоне")
        // Example: "clip" is sent as "clip.mp4", while "clip.mov" keeps its name.
        val имяФайла = if (имя.contains('.')) имя else "$имя.mp4"
        val размер = Хранилище.размер(ctx, uri)
        // The stream is closed on both the success and the error path. Catching Throwable makes
        // even errors close it before rethrowing.
        val ответ = try {
            Uploader.publishTg(chatId, имя, текст, поВремени, stream, имяФайла, "video/mp4", размер)
        } catch (e: Throwable) {
            runCatching { stream.close() }
            throw e
        }
        runCatching { stream.close() }
        // Returns the parsed reply, or null if the body is not JSON. The diagnostic line records
        // accepted, scheduled with its id, or the error text.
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

    /**
     * Appends Telegram counts to было. Example: ушло 2, неУшло 1 gives "Телеграм: отправлено в 2,
     * не принял 1". ушло 3, неУшло 0, запланировано 3 gives "Телеграм: запланировано в 3". With no
     * Telegram targets both counts are 0, and было comes back unchanged.
     */
    internal fun заметкаСТелеграмом(было: String, ушло: Int, неУшло: Int, запланировано: Int = 0): String {
        if (ушло == 0 && неУшло == 0) return было
        val заметка = when {
            неУшло == 0 && запланировано == ушло -> "Телеграм: запланировано в $ушло"
            неУшло == 0 -> "Телеграм: отправлено в $ушло"
            ушло == 0 -> "Телеграм не принял $неУшло канал(ов)"
            else -> "Телеграм: отправлено в $ушло, не принял $неУшло"
        }
        // A non-blank было comes first, joined to the count with " · ".
        return if (было.isNotBlank()) "$было · $заметка" else заметка
    }

    /**
     * Uploads the file with the text, the server time value and the addresses of the targets, and
     * returns the raw server reply.
     */
    internal fun залить(текст: String, публиковатьВ: Long = 0L, цели: List<ПубликацияВКаналы.Цель> = emptyList()): String {
        val адрес = Uri.parse(uri)
        val размер = Хранилище.размер(ctx, uri)
        val stream = ctx.contentResolver.openInputStream(адрес)
            ?: throw Exception("файл не открывается — его больше нет на телефоне")
        // Percent from bytes read. Example: 25,000,000 of 100,000,000 bytes gives 25. An unknown
        // size of 0 gives -1. coerceIn keeps the value in 0..100 even if more bytes arrive than
        // were reported.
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

    /** Стереть файл видео и его копии в галерее; возвращает, сколько освободилось и что осталось. */
    internal fun стеретьВсё(): ИтогСтирания {
        // стёрто means the app file is gone. It stays true after a successful delete or when the
        // file was already deleted. It turns false when there is no uri, or when Хранилище.удалить
        // returns a negative value or throws. Gallery copies are looked up by name and size in
        // every case.
        var стёрто = true
        var освобождено = 0L
        if (uri.isNotBlank() && !файлУдалён) {
            try {
                val удалено = Хранилище.удалить(ctx, uri)
                // A non-negative result is taken as the number of bytes freed.
                if (удалено >= 0L) {
                    освобождено = удалено
                } else {
                    стёрто = false
                }
            } catch (e: Exception) {
                Log.w("МоиКаналы", "файл не удалился: $e")
                стёрто = false
            }
        } else if (uri.isBlank()) {
            стёрто = false
        }
        val копии = КопииГалереи.дляРолика(ctx, имя, размерБайт)
        val итог = КопииГалереи.удалить(ctx, копии)
        return ИтогСтирания(освобождено + итог.освободилось, стёрто, итог.удалено, итог.осталось, итог.окно)
    }

    /**
     * Called with the user's answer to окноУдаления. On consent the gallery copies are looked up
     * and deleted again, and the note says whether any remain.
     */
    fun послеОкнаУдаления(разрешено: Boolean) {
        окноУдаления = null
        if (!разрешено) {
            заметка = "Копия в галерее осталась: удаление не разрешено."
            сохранить()
            return
        }
        scope.launch {
            val s = withContext(Dispatchers.IO) {
                КопииГалереи.удалить(ctx, КопииГалереи.дляРолика(ctx, имя, размерБайт))
            }
            заметка = if (s.осталось == 0) "Видео удалено полностью: из приложения и из галереи."
            else "Копию в галерее удалить не удалось."
            сохранить()
        }
    }

    /** Сохранить видео в галерею телефона, а из «Моих каналов» убрать. */
    fun сохранитьВГалерею() {
        // Only one save runs at a time, and only while the file exists.
        if (сохраняю) return
        if (uri.isBlank() || файлУдалён) return
        сохраняю = true
        заметка = ""
        статус = "Сохраняю в галерею…"
        // Name captured before launch, so the gallery copy, its record and the final message all
        // use the same name even if имя changes during the IO work.
        val имяКопии = имя
        scope.launch {
            try {
                val имяФайла = withContext(Dispatchers.IO) {
                    Хранилище.вГалерею(ctx, uri, имяКопии)
                }
                // If вГалерею returns null, this throws, and the catch below turns it into an
                // error note.
                КопииГалереи.запомнить(ctx, имяФайла!!, имяКопии, размерБайт)
                // копия в галерее теперь и есть файл: свой экземпляр приложение стирает
                withContext(Dispatchers.IO) { Хранилище.удалить(ctx, uri) }
                // Once the gallery copy is recorded and the app copy deleted, the card is reset
                // with a note that names the copy.
                очиститьКарточку("Сохранено в галерею: «$имяКопии». Из «Моих каналов» убрано.")
            } catch (e: Exception) {
                статус = ""
                заметка = "Не удалось сохранить в галерею: " + человеческаяОшибка(e)
            } finally {
                сохраняю = false
                сохранить()
            }
        }
    }

    /** Удалить файл видео с телефона и убрать карточку. */
    fun удалитьВидео() {
        // Nothing to do when the card has neither a file nor a thumbnail.
        if (uri.isBlank() && миниатюра.isBlank()) return
        val адрес = uri
        val размер = размерБайт
        // адрес сбрасывается сразу; если стереть не выйдет, он вернётся
        uri = ""
        // A blank address counts as deleted, so a card that has only a thumbnail is simply
        // cleared. A negative result or an exception counts as not deleted.
        val удалён = адрес.isBlank() || try {
            Хранилище.удалить(ctx, адрес) >= 0L
        } catch (e: Exception) {
            false
        }
        // The cached frame is forgotten in both outcomes.
        if (адрес.isNotBlank()) КадрВидео.забыть(адрес)
        if (!удалён) {
            // не смогли стереть — возвращаем адрес на карточку
            uri = адрес
            заметка = "Файл не удалился — приложение не может стереть его с телефона."
            сохранить()
        } else {
            Метрики.удалениеПослеПубликации(ctx, размер, УдалениеПослеПубликации.idРолика(адрес), "max", false, "вручную")
            ЖурналПриёма.удаление(ctx, "ручное", очередьId, пост, размер)
            очиститьКарточку("Видео удалено с телефона.")
        }
    }

    /** Убрать карточку из списка целиком. */
    private fun очиститьКарточку(сообщение: String) {
        // Errors while deleting the thumbnail are ignored, and the reset continues.
        try {
            if (файлМиниатюры.isFile) файлМиниатюры.delete()
        } catch (e: Exception) {
        }
        имя = ""
        uri = ""
        миниатюра = ""
        исходныйUri = ""
        подсказкаШаринга = ""
        размерБайт = 0L
        процент = -1
        принятоБайт = 0L
        всегоБайт = 0L
        пауза = false
        началоМс = 0L
        процентОтправки = -1
        варианты.clear()
        выбран = 0
        очередьId = ""
        подтверждение = ""
        пост = ""
        опубликованоМс = 0L
        файлУдалён = false
        ждётСети = false
        пишу = false
        статус = ""
        ошибка = ""
        этапОшибки = ""
        шаг = Шаг.ПУСТО
        подсказкаВхода = ""
        // The message becomes the note of the now-empty card.
        заметка = сообщение
        сохранить()
        // onУбрать runs last, after the empty state is saved.
        onУбрать?.invoke()
    }

    /**
     * Повторить ровно то действие, на котором сорвалось.
     * onВыбратьФайл — открыть выбор файла, если исходник уже недоступен.
     */
    fun повторить(onВыбратьФайл: () -> Unit) {
        // The error fields are cleared first, then the branch is chosen from the saved stage.
        // Example: stage "скачивание_старт" with a content source runs принять again with the same
        // name and shared text. A failed card with a file and no variants runs описать again.
        val этап = этапОшибки
        ошибка = ""
        этапОшибки = ""

        when {
            // A link failure is retried only when the saved source starts with "http".
            этап == "ссылка" && исходныйUri.startsWith("http") -> {
                скачатьПоСсылке(исходныйUri)
                return
            }
            этап.startsWith("скачивание") && исходныйUri.isNotBlank() -> {
                // исходник может больше не открываться — тогда просим выбрать файл заново
                try {
                    // принять handles service start failures itself. This catch covers exceptions
                    // that escape it.
                    принять(Uri.parse(исходныйUri), имя, подсказкаШаринга)
                } catch (e: Exception) {
                    сорвать("скачивание_старт", "Файл больше не открывается — выбери видео заново.")
                }
                return
            }
            // Generic failure. No file sends the user to pick one, and no variants restarts the
            // description. Otherwise the post is sent now, or it waits for the network.
            шаг == Шаг.ОШИБКА -> when {
                uri.isBlank() -> { шаг = Шаг.ПУСТО; onВыбратьФайл() }
                варианты.isEmpty() -> { шаг = Шаг.ОПИСАНИЕ; описать() }
                естьСеть() -> отправить()
                else -> {
                    // нет связи — ждём её
                    ждётСети = true
                    слушатьСеть()
                    шаг = Шаг.ГОТОВО
                    статус = "Нет связи — отправлю сам, как только она появится."
                }
            }
            else -> if (естьСеть() && uri.isNotBlank() && варианты.isNotEmpty()) отправить()
        }
        // Saves in every branch that reaches the end. The link and download branches return
        // earlier because the methods they call save on their own.
        сохранить()
    }

    /**
     * Registers one callback for any network with internet capability. It stays registered until
     * закрыть, so later network changes call it again, but it sends only while ждётСети is set and
     * the card is ГОТОВО.
     */
    fun слушатьСеть() {
        if (сетьНаблюдатель != null) return
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val наблюдатель = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // отправить moves the card out of ГОТОВО and clears ждётСети, so a later
                // onAvailable finds nothing to send.
                if (ждётСети && шаг == Шаг.ГОТОВО) отправить()
            }
        }
        try {
            manager.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                наблюдатель
            )
            // The callback is stored only after registration succeeds, so after a failure the next
            // call tries again.
            сетьНаблюдатель = наблюдатель
        } catch (e: Exception) {
            Log.w("МоиКаналы", "наблюдатель сети не завелся: $e")
        }
    }

    // без ConnectivityManager считаем, что сеть есть
    fun естьСеть(): Boolean {
        // No active network or no capabilities reads as offline. Only a missing
        // ConnectivityManager reads as online.
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val сеть = manager.activeNetwork ?: return false
        val возможности = manager.getNetworkCapabilities(сеть) ?: return false
        return возможности.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun обновитьУстройство(откуда: String = "старт") {
        Устройство.обновить(откуда)
    }

    /**
     * Only a message containing "http 403" triggers a device state refresh.
     */
    private fun учестьОтказ(e: Exception) {
        if (e.message?.lowercase()?.contains("http 403") != true) return
        Устройство.обновить("отказ-403")
    }

    /**
     * Empty means step ПУСТО with no file and no name.
     */
    fun пустая() = шаг == Шаг.ПУСТО && uri.isBlank() && имя.isBlank()

    /**
     * Non-positive times are ignored.
     */
    fun задатьСоздан(время: Long) {
        if (время <= 0L) return
        создан = время
        сохранить()
    }

    /** Этап ошибки человеческим языком. */
    fun этапОшибкиСловом(): String = when {
        // Maps stages to words. "ссылка" and an empty stage both give an empty string.
        этапОшибки.startsWith("скачивание") -> "скачивание видео"
        этапОшибки == "описание" -> "описание текста"
        этапОшибки == "публикация" -> "отправка в канал"
        else -> ""
    }

    // ── подсказка из внешнего шаринга ──
    fun задатьПодсказку(текст: String) {
        // Trimmed but not saved here; the next сохранить call stores it.
        подсказкаШаринга = текст.trim()
    }

    // ── ручная правка описания ─────────────────────
    fun ручнойТекст(текст: String) {
        // Hand-edited text is cleaned by Описание.почистить and added as a new variant. Blank
        // results and text equal to the selected variant are ignored.
        val чистый = Описание.почистить(текст)
        if (чистый.isBlank()) return
        if (варианты.getOrNull(выбран) == чистый) return
        варианты.add(чистый); выбран = варианты.lastIndex
        if (шаг == Шаг.ОШИБКА) { ошибка = ""; этапОшибки = "" }
        // A published card keeps its step. Any other step, including ОПИСАНИЕ while a request
        // runs, moves to ГОТОВО, and пишу is cleared.
        if (шаг != Шаг.ОПУБЛИКОВАНО) шаг = Шаг.ГОТОВО
        статус = ""; заметка = "Описание заменено вручную."; пишу = false
        сохранить()
    }

    // ── фоновая чистка файла: новый uri, затем миниатюра ─────
    private fun проверитьЧистку() {
        // Asks ЧисткаЗнака for a cleaned copy next to the file. An empty answer leaves uri as it
        // is. On success uri switches to the new file and the thumbnail is redrawn from it.
        if (uri.isBlank()) return
        val исходный = uri
        чистка = "иду"; сохранить()
        scope.launch {
            val новое = withContext(Dispatchers.IO) { ЧисткаЗнака.очищенныйРядом(ctx, исходный) }
            if (новое.isBlank()) { чистка = "нет"; сохранить(); return@launch }
            uri = новое; чистка = "готово"
            val кадр = withContext(Dispatchers.IO) {
                if (КадрВидео.сохранитьМиниатюру(ctx, новое, файлМиниатюры)) файлМиниатюры.absolutePath else ""
            }
            if (кадр.isNotBlank()) миниатюра = кадр
            сохранить()
        }
    }

    // ── восстановление состояния после перезапуска ──────
    fun восстановить() {
        обновитьПринятые()
        // A missing or empty record leaves the defaults in place; only the waiting-file counter is
        // refreshed.
        val data = prefs.getString(id, "") ?: ""
        if (data.isBlank()) return
        try {
            val j = JSONObject(data)
            // имя and создан fall back to their current values; the other fields fall back to
            // empty or zero.
            имя = j.optString("имя", имя)
            подсказкаШаринга = j.optString("подсказка", "")
            исходныйUri = j.optString("источник", "")
            uri = j.optString("uri", "")
            миниатюра = j.optString("миниатюра", "")
            размерБайт = j.optLong("размер", 0L)
            выбран = j.optInt("выбран", 0)
            очередьId = j.optString("очередь", "")
            очередьТг.clear()
            val arrTg = j.optJSONArray("очередь_тг") ?: JSONArray()
            for (i in 0 until arrTg.length()) {
                val v = arrTg.optString(i, "")
                if (v.isNotBlank()) очередьТг.add(v)
            }
            подтверждение = j.optString("подтверждение", "")
            пост = j.optString("пост", "")
            опубликованоМс = j.optLong("опубликовано_мс", 0L)
            файлУдалён = j.optBoolean("файл_удалён", false)
            заметка = j.optString("заметка", "")
            варианты.clear()
            val arr = j.optJSONArray("варианты") ?: JSONArray()
            for (i in 0 until arr.length()) arr.optString(i, "").takeIf { it.isNotBlank() }?.let { варианты.add(it) }
            // Clamps the index. Example: выбран 5 with 3 variants becomes 2, and with no variants
            // it becomes 0.
            if (выбран !in 0 until варианты.size) выбран = (варианты.size - 1).coerceAtLeast(0)
            // Unknown names map to ПУСТО.
            шаг = when (j.optString("шаг", "ПУСТО")) {
                "СКАЧИВАНИЕ" -> Шаг.СКАЧИВАНИЕ
                "ОПИСАНИЕ" -> Шаг.ОПИСАНИЕ
                "ГОТОВО" -> Шаг.ГОТОВО
                "ПУБЛИКАЦИЯ" -> Шаг.ПУБЛИКАЦИЯ
                "ЖДЁМ_ПОДТВЕРЖДЕНИЯ" -> Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ
                "ОПУБЛИКОВАНО" -> Шаг.ОПУБЛИКОВАНО
                "ЗАПЛАНИРОВАНО" -> Шаг.ЗАПЛАНИРОВАНО
                "ОШИБКА" -> Шаг.ОШИБКА
                else -> Шаг.ПУСТО
            }
            ошибка = j.optString("ошибка", "")
            этапОшибки = j.optString("этап", "")
            статус = j.optString("статус", "")
            ждётСети = j.optBoolean("ждёт_сети", false)
            создан = j.optLong("создан", создан)
            чистка = j.optString("чистка", "")
            когдаМс = j.optLong("когда", 0L)
            // Percentages are not stored, so they restart as unknown.
            процент = -1; процентОтправки = -1
            // скачивание оборвалось вместе с процессом — помечаем ошибкой
            if (шаг == Шаг.СКАЧИВАНИЕ && !DownloadService.running) {
                сорвать("скачивание", "Приём файла прервался: приложение закрыли. Выбери видео заново.")
            } else if (шаг == Шаг.ОПИСАНИЕ) {
                описать()          // оборванное на смене процесса — дописываем
            } else if (шаг == Шаг.ПУБЛИКАЦИЯ || шаг == Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ) {
                // An upload cut off by the restart is treated as waiting for confirmation. Polling
                // starts only with a network and a record id; otherwise the card keeps waiting
                // until опрос is called again.
                шаг = Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ
                if (естьСеть() && очередьId.isNotBlank()) опрос()
            } else if (шаг == Шаг.ГОТОВО && ждётСети && естьСеть()) {
                отправить()
            }
            // A post left waiting with no network is sent when the network returns.
            if (шаг == Шаг.ГОТОВО && ждётСети) слушатьСеть()
            // Any card that may still need a new description gets a service check.
            if (шаг == Шаг.ГОТОВО || шаг == Шаг.ОШИБКА) проверитьСервис()
        } catch (e: Exception) {
            Log.w("МоиКаналы", "состояние главной не прочиталось: $e")
        }
    }
}
