/*
 * Downloads an update package in a foreground service, resumes partial downloads with HTTP Range,
 * checks size and sha256, then passes the file on to installation. Callers start it with запустить
 * or повторить and steer it with pause, resume and cancel actions that arrive in onStartCommand.
 * The job is kept in SharedPreferences, so a start without extras can reuse it. onStartCommand
 * resolves the job, начать resets state and starts a daemon thread running качать, which calls
 * скачать (соединение, принимаем) and then установить, and always ends in закончить. Progress
 * lives in @Volatile companion fields shared by callers, the main thread and the download thread,
 * and is exposed through состояние() and through broadcasts.
 */
package ru.jalsanix.app

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Скачивание обновления в foreground-службе с уведомлением о прогрессе.
 *
 * Задание (код/имя/ссылка/размер/sha256) приходит в extras и сохраняется в
 * SharedPreferences "обновление_служба"; если extras нет, оно берётся оттуда.
 * Недокачанный файл лежит в [Updater.часть] и продолжается запросом с Range.
 * Целиком скачанный файл переименовывается в [Updater.файл] и проверяется по sha256;
 * при несовпадении он удаляется.
 * Прогресс рассылается broadcast'ом [ACTION_ПРОГРЕСС], итог — [ACTION_ИТОГ].
 */
class ОбновлениеСлужба : Service() {

    companion object {
        const val ACTION_СТАРТ = "ru.jalsanix.app.UPDATE_START"
        const val ACTION_ПРОГРЕСС = "ru.jalsanix.app.UPDATE_PROGRESS"
        const val ACTION_ИТОГ = "ru.jalsanix.app.UPDATE_DONE"
        const val ACTION_ПАУЗА = "ru.jalsanix.app.UPDATE_PAUSE"
        const val ACTION_ПРОДОЛЖИТЬ = "ru.jalsanix.app.UPDATE_RESUME"
        const val ACTION_ОТМЕНА = "ru.jalsanix.app.UPDATE_CANCEL"

        /**
         * Extras carried by the ACTION_ПРОГРЕСС and ACTION_ИТОГ broadcasts.
         */
        const val EXTRA_ПРОЦЕНТ = "процент"
        const val EXTRA_БАЙТ = "прочитано"
        const val EXTRA_ВСЕГО = "всего"
        const val EXTRA_ПАУЗА = "пауза"
        const val EXTRA_УСПЕХ = "успех"
        const val EXTRA_ОШИБКА = "ошибка"

        /**
         * Extras of the start intent. EXTRA_ССЫЛКА, EXTRA_РАЗМЕР and EXTRA_SHA also serve as
         * SharedPreferences keys in заданиеИз, while the code and name are saved under "код" and
         * "имя".
         */
        const val EXTRA_КОД = "код_версии"
        const val EXTRA_ИМЯ = "имя_версии"
        const val EXTRA_ССЫЛКА = "ссылка"
        const val EXTRA_РАЗМЕР = "размер"
        const val EXTRA_SHA = "sha256"

        /**
         * SharedPreferences file holding the last job, the notification channel id, and the one
         * notification id shared by the progress notice and the error notice.
         */
        private const val ФАЙЛ = "обновление_служба"
        private const val CH = "obnovleniya"
        private const val NOTE_ID = 4245

        /** Минимальный промежуток между обновлениями уведомления. */
        private const val ШАГ_МС = 500L

        // Состояние текущей закачки; снаружи читается через состояние().
        @Volatile
        var идёт = false
            private set

        /**
         * Percent done, or -1 while the total is unknown; -1 makes the notification bar
         * indeterminate.
         */
        @Volatile
        private var процент = -1

        /**
         * Bytes on disk for the current version, including what an earlier session left in the
         * .part file.
         */
        @Volatile
        private var принято = 0L

        /**
         * Expected total in bytes; 0 means unknown and stops принимаем from computing a percent.
         */
        @Volatile
        private var всего = 0L

        @Volatile
        private var пауза = false

        @Volatile
        private var ошибка = ""

        @Volatile
        private var успех = false

        @Volatile
        private var версия = ""

        @Volatile
        private var кодВерсии = 0

        /**
         * Builds the snapshot field by field without a lock, so a snapshot taken during an update
         * can mix values from two nearby moments.
         */
        fun состояние() = Состояние(идёт, процент, принято, всего, пауза, ошибка, успех, версия)

        /**
         * Запустить фоновую закачку конкретной версии. Возвращает false, если службу
         * не удалось запустить.
         */
        fun запустить(ctx: Context, в: Updater.Версия): Boolean {
            // A download that is already running counts as a successful start so the caller
            // reports no error; the state fields are left as they are.
            if (идёт) {
                Log.i("МоиКаналы", "обновление: уже качается (${процент} %) — второй раз не запускаю")
                return true
            }
            // State is filled in before the service starts, so состояние() shows the target
            // version and any bytes already in .part at once. For example, a 6 MB .part gives
            // принято = 6 MB before the first network read.
            ошибка = ""
            успех = false
            версия = в.versionName
            кодВерсии = в.versionCode
            всего = в.size.coerceAtLeast(0)
            принято = Updater.часть(ctx, в.versionCode).takeIf { it.exists() }?.length() ?: 0L

            val intent = Intent(ctx, ОбновлениеСлужба::class.java)
                .setAction(ACTION_СТАРТ)
                .putExtra(EXTRA_КОД, в.versionCode)
                .putExtra(EXTRA_ИМЯ, в.versionName)
                .putExtra(EXTRA_ССЫЛКА, в.url)
                .putExtra(EXTRA_РАЗМЕР, в.size)
                .putExtra(EXTRA_SHA, в.sha256)
            // On O and later, startForegroundService requires the service to call startForeground
            // soon, which начать does. Any exception from the start call turns into false.
            return runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
                else ctx.startService(intent)
            }.onFailure {
                Log.e("МоиКаналы", "обновление: службу не запустить: $it")
            }.isSuccess
        }

        /** Повторный запуск службы без extras: задание берётся из сохранённого. */
        fun повторить(ctx: Context) {
            // Clears only the previous outcome. The service then takes the job from
            // SharedPreferences because this intent has no extras.
            ошибка = ""
            успех = false
            val intent = Intent(ctx, ОбновлениеСлужба::class.java).setAction(ACTION_СТАРТ)
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
                else ctx.startService(intent)
            }.onFailure { Log.e("МоиКаналы", "обновление: повтор не запустился: $it") }
        }

        /**
         * Sends a pause, resume or cancel action through plain startService; a failed delivery is
         * only logged.
         */
        fun команда(ctx: Context, action: String) {
            try {
                ctx.startService(Intent(ctx, ОбновлениеСлужба::class.java).setAction(action))
            } catch (e: Exception) {
                Log.w("МоиКаналы", "обновление: команда $action не ушла: $e")
            }
        }

        /**
         * Size of the .part file for a version code, or 0 when there is none. This is the resume
         * offset, not the size of a finished file.
         */
        fun ужеСкачано(ctx: Context, код: Int): Long =
            Updater.часть(ctx, код).takeIf { it.exists() }?.length() ?: 0L

        /**
         * Immutable copy of the companion state, returned by состояние().
         */
        data class Состояние(
            val идёт: Boolean = false,
            val процент: Int = -1,
            val принято: Long = 0,
            val всего: Long = 0,
            val пауза: Boolean = false,
            val ошибка: String = "",
            val успех: Boolean = false,
            val версия: String = "",
        )
    }

    /**
     * Thread started by начать, kept for the life of this service instance.
     */
    private var job: Thread? = null

    /**
     * стоп is raised by onDestroy and отмена by ACTION_ОТМЕНА. принимаем checks both and ends with
     * DownloadCancelledException.
     */
    @Volatile
    private var стоп = false

    @Volatile
    private var отмена = false

    /**
     * Bytes written in this session only. Used for the speed estimate and added to the resume
     * offset to give принято.
     */
    @Volatile
    private var байтЗаСеанс = 0L

    @Volatile
    private var началоМс = 0L
    /**
     * Time of the last notification refresh, used by показать to limit how often it redraws.
     */
    private var последнееОбновление = 0L

    override fun onCreate() {
        super.onCreate()
        // On O and later the channel must exist before startForeground posts the first
        // notification.
        создатьКанал()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Control actions are handled first and return early, so they never read or overwrite the
        // saved job.
        when (intent?.action) {
            // Без идущей закачки (команда пришла, когда она уже кончилась) шторку
            // не рисуем, а службу, поднятую командой, останавливаем.
            ACTION_ПАУЗА -> {
                пауза = true
                if (идёт) показать(true) else stopSelf()
                return START_NOT_STICKY
            }
            ACTION_ПРОДОЛЖИТЬ -> {
                пауза = false
                if (идёт) показать(true) else stopSelf()
                return START_NOT_STICKY
            }
            ACTION_ОТМЕНА -> {
                // While a download runs, the reader loop sees отмена, throws
                // DownloadCancelledException, and the thread's finally ends the service. Clearing
                // пауза lets a paused loop leave its wait.
                отмена = true
                пауза = false
                if (!идёт) stopSelf()
                return START_NOT_STICKY
            }
        }

        // A start intent without a usable code and link falls back to the saved job. If neither
        // source has one, there is nothing to download.
        val задание = заданиеИз(intent)
        if (задание == null) {
            Log.w("МоиКаналы", "обновление: службе не передали адрес файла")
            stopSelf()
            return START_NOT_STICKY
        }
        // A second start while a thread runs only refreshes the notification; the service is
        // already in the foreground from начать.
        if (идёт) {
            Log.i("МоиКаналы", "обновление: скачивание уже идёт ($процент %) — второй поток не поднимаю")
            показать(true)
            return START_NOT_STICKY
        }
        начать(задание)
        return START_NOT_STICKY
    }

    /**
     * Each field comes from the intent when present and not blank, otherwise from
     * SharedPreferences. The merged job is saved back so a later start without extras (повторить
     * or the retry action) repeats it. Example: an intent with only code 42 and no link takes the
     * saved link, and code 42 is saved alongside it.
     */
    private fun заданиеИз(intent: Intent?): Задание? {
        val сохранено = getSharedPreferences(ФАЙЛ, MODE_PRIVATE)
        // A missing or non-positive code counts as absent; (it ?: 0) > 0 also covers a null
        // intent.
        val код = intent?.getIntExtra(EXTRA_КОД, 0).takeIf { it ?: 0 > 0 }
            ?: сохранено.getInt("код", 0)
        val ссылка = intent?.getStringExtra(EXTRA_ССЫЛКА).takeIf { it != null && it.isNotBlank() }
            ?: сохранено.getString(EXTRA_ССЫЛКА, "")
            ?: ""
        if (код <= 0 || ссылка.isBlank()) return null

        val имя = intent?.getStringExtra(EXTRA_ИМЯ).takeIf { it != null && it.isNotBlank() }
            ?: сохранено.getString("имя", "")
            ?: ""
        // hasExtra tells an explicit size of 0 (unknown) apart from no extra at all, so an intent
        // can clear a saved size.
        val размер = if (intent?.hasExtra(EXTRA_РАЗМЕР) == true)
            intent.getLongExtra(EXTRA_РАЗМЕР, 0L)
        else
            сохранено.getLong(EXTRA_РАЗМЕР, 0L)
        val sha = intent?.getStringExtra(EXTRA_SHA).takeIf { it != null && it.isNotBlank() }
            ?: сохранено.getString(EXTRA_SHA, "")
            ?: ""
        сохранено.edit()
            .putInt("код", код)
            .putString("имя", имя)
            .putString(EXTRA_ССЫЛКА, ссылка)
            .putLong(EXTRA_РАЗМЕР, размер)
            .putString(EXTRA_SHA, sha)
            .apply()
        // Locale.ROOT keeps the lowercasing independent of the device locale. The result is the
        // value скачать compares with Updater.sha256.
        return Задание(код, имя, ссылка, размер, sha.lowercase(Locale.ROOT))
    }

    private data class Задание(
        val код: Int,
        val имя: String,
        val ссылка: String,
        val размер: Long,
        val sha256: String,
    )

    private fun начать(з: Задание) {
        /**
         * Every flag is reset before the thread starts, so nothing carries over from a paused,
         * cancelled or failed run. принято starts at the size of any existing .part.
         */
        идёт = true
        пауза = false
        отмена = false
        стоп = false
        ошибка = ""
        успех = false
        процент = -1
        всего = з.размер
        принято = ужеСкачано(this, з.код)
        байтЗаСеанс = 0L
        началоМс = System.currentTimeMillis()
        версия = з.имя
        кодВерсии = з.код
        /**
         * startForeground runs before the thread starts, so the service is in the foreground
         * before any network work begins.
         */
        startForeground(NOTE_ID, уведомлениеПрогресса())
        рассылка()
        // daemon: поток закачки не держит процесс живым.
        val t = Thread({ качать(з) }, "обновление-apk").apply { isDaemon = true }
        t.start()
        job = t
    }

    /**
     * Скачивает и ставит пакет; каждый исход сводится к флагу успеха, тексту ошибки
     * и её виду, которые в finally уходят в состояние и в [закончить].
     */
    private fun качать(з: Задание) {
        // скачалось becomes true only once скачать returns a verified file. An exception thrown
        // later by установить keeps it true while still setting текст and вид.
        var скачалось = false
        var текст = ""
        var вид = ОбновлениеТекст.Вид.НЕИЗВЕСТНО
        try {
            val файл = скачать(з)
            скачалось = true
            установить(файл, з)
        } catch (e: DownloadCancelledException) {
            Log.i("МоиКаналы", "обновление: отменено человеком, .part удалён")
            Updater.часть(this, з.код).delete()
        } catch (e: HttpStatusException) {
            вид = ОбновлениеТекст.Вид.СЕРВЕР
            текст = ОбновлениеТекст.ошибка(вид, e.код)
            Log.e("МоиКаналы", "обновление: сервер ответил ${e.код}")
        } catch (e: IncompleteDownloadException) {
            // The .part is kept here, so a retry resumes from its length.
            вид = ОбновлениеТекст.Вид.НЕПОЛНО
            текст = ОбновлениеТекст.ошибка(вид)
            Log.e("МоиКаналы", "обновление: скачано ${e.получилось} из ${e.ожидалось} — .part оставлен для докачки")
        } catch (e: CorruptFileException) {
            вид = ОбновлениеТекст.Вид.ХЕШ
            текст = ОбновлениеТекст.ошибка(вид)
            Log.e("МоиКаналы", "обновление: sha256 не сошёлся, файл удалён")
        } catch (t: Throwable) {
            вид = ОбновлениеТекст.вид(t)
            текст = ОбновлениеТекст.ошибка(вид)
            Log.e("МоиКаналы", "обновление: сбой (${вид.name}): $t", t)
        } finally {
            // идёт is cleared before закончить, so a start that arrives during the final broadcast
            // is not rejected as a duplicate.
            идёт = false
            успех = скачалось
            ошибка = текст
            if (скачалось) процент = 100
            закончить(скачалось, текст, вид, з)
        }
    }

    /**
     * Возвращает готовый, проверенный [Updater.файл]. Закачка идёт в [Updater.часть];
     * при исключении `.part` остаётся на диске (кроме несовпадения хеша) и
     * докачивается следующим запросом с Range.
     */
    private fun скачать(з: Задание): File {
        val файл = Updater.файл(this, з.код)
        val часть = Updater.часть(this, з.код)

        // Готовый файл от прошлого запуска годится, только если сходятся размер и sha256.
        if (файл.exists()) {
            // A size of zero or less, or an empty hash, skips that check. A file that fails either
            // check is deleted and downloaded again.
            val целыйПоРазмеру = з.размер <= 0 || файл.length() == з.размер
            val целыйПоХешу = з.sha256.isEmpty() || Updater.sha256(файл) == з.sha256
            if (целыйПоРазмеру && целыйПоХешу) {
                Log.i("МоиКаналы", "обновление: файл уже скачан (${файл.length()} Б), качать не буду")
                принято = файл.length()
                всего = if (з.размер > 0) з.размер else файл.length()
                процент = 100
                показать(true)
                return файл
            }
            Log.w("МоиКаналы", "обновление: готовый файл не подошёл (${файл.length()} Б) — удаляю")
            файл.delete()
        }

        // The resume offset is the current .part length; for example, 6291456 bytes gives a ranged
        // request starting at that byte.
        var offset = if (часть.exists()) часть.length() else 0L
        var conn = соединение(з.ссылка, offset)
        var код = conn.responseCode
        // 416 на Range: .part не подходит к файлу на сервере, качаем заново.
        if (код == 416 && offset > 0) {
            val байт = ОбновлениеТекст.range(offset)
            Log.w(
                "МоиКаналы",
                "обновление: сервер ответил 416 на $байт — начинаю с нуля",
            )
            runCatching { conn.disconnect() }
            часть.delete()
            // Offset 0 means the retry goes out without a Range header.
            offset = 0
            conn = соединение(з.ссылка, offset)
            код = conn.responseCode
        }
        // Any status outside 2xx, including a 416 on a request from zero, ends the attempt with
        // HttpStatusException. Any .part still on disk stays for the next try.
        if (код !in 200..299) {
            runCatching { conn.disconnect() }
            throw HttpStatusException(код)
        }
        // Дописывать в .part можно, только если сервер продолжил с запрошенного места;
        // иначе .part стирается и файл пишется с начала.
        val append = offset > 0 && ОбновлениеТекст.продолжать(код)
        if (!append && offset > 0) {
            Log.w(
                "МоиКаналы",
                "обновление: на Range: ${ОбновлениеТекст.range(offset)} сервер ответил $код — стираю .part",
            )
            часть.delete()
            offset = 0
        }
        // An empty Range string means a request from the start; it is logged as "нет".
        val range = ОбновлениеТекст.range(offset).ifEmpty { "нет" }
        Log.i("МоиКаналы", "обновление: Range: $range → ответ $код, уже $offset Б")
        val длина = conn.contentLengthLong
        // Without a size in the job, the total is the body length plus the skipped offset when
        // appending. For example, 15000000 bytes with an offset of 5000000 gives 20000000. An
        // unknown length of -1 without append gives a negative value, which leaves всего
        // unchanged.
        val полныйРазмер = if (з.размер > 0) з.размер else длина + if (append) offset else 0L
        if (полныйРазмер > 0) всего = полныйРазмер
        принимаем(conn, часть, offset, append)
        runCatching { conn.disconnect() }
        val получено = часть.length()
        // Поток может закончиться раньше времени без исключения: сверяем размер.
        if (з.размер > 0 && получено != з.размер)
            throw IncompleteDownloadException(получено, з.размер)
        // An old target file is removed before the rename. If the rename still fails, the data is
        // copied over and the .part removed.
        if (файл.exists()) файл.delete()
        if (!часть.renameTo(файл)) {
            Log.w("МоиКаналы", "обновление: переименование не удалось, пробую копией")
            часть.copyTo(файл, overwrite = true)
            часть.delete()
        }

        // The hash is computed on the final file even without an expected value, so it can be
        // logged. A mismatch deletes the file, so the next start downloads it fresh.
        val sha = Updater.sha256(файл)
        if (з.sha256.isNotEmpty() && sha != з.sha256) {
            файл.delete()
            throw CorruptFileException()
        }
        Log.i("МоиКаналы", "обновление: скачано ${файл.length()} Б, sha256 сошёлся ($sha)")
        return файл
    }

    /**
     * Redirects are followed. Connecting may take up to 20 s and each read up to 60 s; after that
     * the call throws and качать reports it through ОбновлениеТекст.вид.
     */
    private fun соединение(ссылка: String, offset: Long): HttpURLConnection =
        (URL(ссылка).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 20_000
            readTimeout = 60_000
            setRequestProperty("User-Agent", "JalsaNix/2.69")
            // identity: иначе сжатый поток собьёт Range-арифметику и процент.
            setRequestProperty("Accept-Encoding", "identity")
            // Range только при докачке.
            ОбновлениеТекст.range(offset).takeIf { it.isNotEmpty() }?.let {
                setRequestProperty("Range", it)
            }
        }

    /**
     * Copies the body into .part in 64 KiB chunks, appending or truncating according to append. It
     * returns normally only at the end of the stream; cancel and stop end it with
     * DownloadCancelledException.
     */
    private fun принимаем(c: HttpURLConnection, часть: File, offset: Long, append: Boolean) {
        c.inputStream.use { input ->
            FileOutputStream(часть, append).use { out ->
                val buf = ByteArray(64 * 1024)
                while (!отмена) {
                    if (стоп) throw DownloadCancelledException()
                    // A pause keeps the connection open and checks again every 300 ms, forcing a
                    // notification refresh each time so the paused state stays visible. Cancel or
                    // stop during a pause ends the download at once.
                    while (пауза) {
                        показать(true)
                        Thread.sleep(300)
                        if (отмена || стоп) throw DownloadCancelledException()
                    }
                    val n = input.read(buf)
                    // read returns -1 at the end of the stream. This is the only normal exit,
                    // after which скачать checks the size.
                    if (n <= 0) {
                        out.flush()
                        return
                    }
                    out.write(buf, 0, n)
                    байтЗаСеанс += n
                    // принято adds this session's bytes to the resume offset. The percent uses
                    // integer arithmetic: 5000000 of 20000000 gives 25, clamped to 0..100.
                    принято = offset + байтЗаСеанс
                    if (всего > 0) процент = ((принято * 100) / всего).toInt().coerceIn(0, 100)
                    // Not forced, so the notice refreshes at most once per ШАГ_МС.
                    показать(false)
                }
                // Reached when отмена is raised between chunks.
                throw DownloadCancelledException()
            }
        }
    }

    /**
     * Average over this session only, and 0 for the first 500 ms or before any byte arrives. For
     * example, 3000000 bytes in 1500 ms gives 2000000 B/s.
     */
    private fun скоростьБпс(): Double {
        val мс = System.currentTimeMillis() - началоМс
        return if (мс >= 500L && байтЗаСеанс > 0) байтЗаСеанс * 1000.0 / мс else 0.0
    }

    private fun показать(принудительно: Boolean) {
        val now = System.currentTimeMillis()
        // A call skipped by the time limit sends neither the notification nor the broadcast.
        // Forced calls from pause, resume and the pause loop always go through.
        if (!принудительно && now - последнееОбновление < ШАГ_МС) return
        последнееОбновление = now
        try {
            // notify is wrapped so a failure to post does not break the download thread that calls
            // this method.
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTE_ID, уведомлениеПрогресса())
        } catch (e: Exception) {
            Log.w("МоиКаналы", "обновление: прогресс в шторку не ушёл: $e")
        }
        рассылка()
    }

    /**
     * Rebuilt from the companion fields on every refresh. Separate request codes keep the open,
     * resume, pause and cancel PendingIntents apart.
     */
    private fun уведомлениеПрогресса(): Notification {
        val open = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Without a launch intent an empty Intent is used, so the notification still gets a
        // content intent.
        val openPi = PendingIntent.getActivity(
            this,
            30,
            open ?: Intent(),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = ОбновлениеТекст.заголовок(версия)
        val text = ОбновлениеТекст.прогресс(
            процент,
            принято,
            всего,
            скоростьБпс(),
            пауза,
        )
        // The bar is indeterminate while процент is -1. The notice is ongoing and alerts only
        // once, so frequent updates cannot be swiped away and do not sound each time.
        val b = NotificationCompat.Builder(this, CH)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$title\n$text"))
            .setContentIntent(openPi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setProgress(100, процент.coerceAtLeast(0), процент < 0)
        // Only one of pause or resume is offered, chosen by the current пауза flag; cancel is
        // always present.
        if (пауза) {
            b.addAction(
                android.R.drawable.ic_media_play,
                "Продолжить",
                команда(ACTION_ПРОДОЛЖИТЬ, 31),
            )
        } else {
            b.addAction(
                android.R.drawable.ic_media_pause,
                "Пауза",
                команда(ACTION_ПАУЗА, 32),
            )
        }
        b.addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Отмена",
            команда(ACTION_ОТМЕНА, 33),
        )
        return b.build()
    }

    /**
     * Control actions use plain getService because the service is already running in the
     * foreground when they are tapped.
     */
    private fun команда(action: String, code: Int): PendingIntent {
        val intent = Intent(this, ОбновлениеСлужба::class.java).setAction(action)
        return PendingIntent.getService(
            this,
            code,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Channels exist only on O and later. An existing channel is left as it is, so the user's
     * settings for it are kept.
     */
    private fun создатьКанал() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CH, "Обновления", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    /**
     * Thrown after the mismatching file has been deleted.
     */
    private class CorruptFileException : Exception("sha256")

    /** Файл дошёл не весь: скачанный размер не совпал с ожидаемым. */
    private class IncompleteDownloadException(val получилось: Long, val ожидалось: Long) :
        Exception("неполно $получилось из $ожидалось")

    private class HttpStatusException(val код: Int) : Exception("http $код")

    private class DownloadCancelledException : Exception("отменено человеком")

    /**
     * Implicit broadcast of the progress fields, sent with each notification refresh.
     */
    private fun рассылка() {
        val intent = Intent(ACTION_ПРОГРЕСС)
            .putExtra(EXTRA_ПРОЦЕНТ, процент)
            .putExtra(EXTRA_БАЙТ, принято)
            .putExtra(EXTRA_ВСЕГО, всего)
            .putExtra(EXTRA_ПАУЗА, пауза)
        sendBroadcast(intent)
    }

    /**
     * Ends every run. On success the progress notification is cancelled. On a failure with a text,
     * the same id is reused for an error notice with a retry action. On cancellation (empty text)
     * the notice is simply cancelled. Then ACTION_ИТОГ is sent and the service stops.
     */
    private fun закончить(
        успехЗахода: Boolean,
        текстОшибки: String,
        вид: ОбновлениеТекст.Вид,
        з: Задание,
    ) {
        val nm = getSystemService(NotificationManager::class.java)
        // Leaves the foreground and removes the progress notification before the outcome is posted
        // under the same id.
        stopForeground(true)
        try {
            if (успехЗахода) {
                nm?.cancel(NOTE_ID)
            } else if (текстОшибки.isNotEmpty()) {
                // The error notice can be swiped away, and tapped to open the app when a launch
                // intent exists. Its longer text comes from ОбновлениеТекст for the error kind.
                val open = packageManager.getLaunchIntentForPackage(packageName)
                val b = NotificationCompat.Builder(this, CH)
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle(ОбновлениеТекст.заголовок(з.имя))
                    .setContentText(текстОшибки)
                    .setStyle(NotificationCompat.BigTextStyle().bigText("$текстОшибки\n${ОбновлениеТекст.приОшибке(вид)}"))
                    .setAutoCancel(true)
                    .addAction(
                        android.R.drawable.stat_notify_sync,
                        "Повторить",
                        повторитьДействие(),
                    )
                if (open != null) {
                    b.setContentIntent(
                        PendingIntent.getActivity(
                            this,
                            34,
                            open,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                }
                nm?.notify(NOTE_ID, b.build())
            } else {
                nm?.cancel(NOTE_ID)
            }
        } catch (e: Exception) {
            Log.w("МоиКаналы", "обновление: итог в шторку не ушёл: $e")
        }

        // Listeners get the outcome even if the notification could not be posted.
        sendBroadcast(
            Intent(ACTION_ИТОГ)
                .putExtra(EXTRA_УСПЕХ, успехЗахода)
                .putExtra(EXTRA_ОШИБКА, текстОшибки),
        )
        if (успехЗахода) stopForeground(true) else stopForeground(false)
        stopSelf()
    }

    /**
     * The retry intent has no extras, so the new start reuses the job saved by заданиеИз. On O and
     * later it is a foreground-service start because the service calls startForeground in начать.
     */
    private fun повторитьДействие(): PendingIntent {
        val intent = Intent(this, ОбновлениеСлужба::class.java).setAction(ACTION_СТАРТ)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(
                this,
                35,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        } else {
            PendingIntent.getService(
                this,
                35,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }

    private fun установить(apk: File, з: Задание) {
        // This notification is posted in every case, so the file can still be installed from it
        // later.
        Updater.уведомить(this, з.имя, apk, "Скачано — нажми, чтобы установить")

        // Установщик открывается сразу, только если приложение на экране;
        // иначе установка остаётся за уведомлением.
        if (приложениеНаЭкране()) {
            Updater.поставить(this, apk, з.имя)
        } else {
            Log.i("МоиКаналы", "обновление: приложение не на экране — установку оставил на уведомление")
        }
    }

    /** Есть ли процесс приложения с важностью IMPORTANCE_FOREGROUND. */
    private fun приложениеНаЭкране(): Boolean =
        try {
            // Any exception counts as not on screen, which leaves installation to the
            // notification.
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.runningAppProcesses.orEmpty().any {
                it.processName == packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        } catch (e: Exception) {
            false
        }

    override fun onDestroy() {
        // стоп makes a running reader loop throw DownloadCancelledException at its next check.
        // идёт is cleared so a later запустить is not refused.
        стоп = true
        идёт = false
        super.onDestroy()
    }

    /**
     * A start-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
