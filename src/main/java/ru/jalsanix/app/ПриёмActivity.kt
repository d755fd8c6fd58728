/*
 * Receives what the system share sheet hands to a transparent activity, decides whether it is a
 * usable video file or a video link, and passes it to DownloadService. onCreate and onNewIntent
 * both run receive, which routes plain text to shareLink and attachments through openOne, falling
 * back to copyFile when no file descriptor opens. Opened files are parked with
 * ПередачаПриёма.положить, and only the returned token travels to the service. Every refusal goes
 * through reject, which records the reason, shows a card or a toast and posts a notification. The
 * refusalShown flag keeps the activity alive until that card is dismissed, and the card's dismiss
 * listener then calls close.
 */
package ru.jalsanix.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.system.OsConstants
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.InputStream

/**
 * Невидимое окно-посредник, принимающее видео и ссылки из системного «Поделиться».
 */
class ПриёмActivity : Activity() {

    /**
     * The card currently on screen; the dismiss listener sets it back to null.
     */
    private var reasonDialog: Dialog? = null
    /**
     * Becomes true once showReason has displayed the card. The finally block in onCreate and the
     * end of onNewIntent skip close while it is true, and showReason checks it so a second refusal
     * never stacks a second card.
     */
    private var refusalShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any work, so the activity never flashes an opaque background while the share
        // is handled.
        setupWindow()
        // Asked before receive runs, so that a refusal later in the same pass can still reach the
        // notification shade.
        ensureNotifications()
        // Time base for every elapsedMs value recorded during this pass.
        val startedAt = System.currentTimeMillis()
        try {
            // The whole pass runs synchronously on the main thread; any exception reaching the
            // catch is recorded with the code "crash".
            receive(intent, startedAt)
        } catch (e: Exception) {
            // Сбой приёма не должен убить само окно «Поделиться»: показываем
            // краткую причину.
            Log.e("МоиКаналы", "приём «Поделиться» упал: $e", e)
            Метрики.событие(this, "download", false, elapsedMs(startedAt), "crash", null, "")
            // When the exception has no message, a fixed fallback text fills the gap.
            val reason = "Не удалось принять видео: ${e.message ?: "неизвестная ошибка"}"
            // A toast is used only when the card could not be shown.
            if (!showReason(reason)) toast(reason)
            notifyShade(reason)
        } finally {
            // Вечный след: сколько было открыто окно приёма.
            ЖурналПриёма.записать(
                this,
                "окно приёма закрыто",
                "открыто ${System.currentTimeMillis() - startedAt} мс" +
                    if (refusalShown) " · ждёт «Понятно»" else ""
            )
            // Если показана карточка причины, окно закроется вместе с ней.
            if (!refusalShown) close()
        }
    }

    /**
     * Handles a share that arrives while this activity is still alive, for example while a refusal
     * card is open.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val startedAt = System.currentTimeMillis()
        try {
            receive(intent, startedAt)
        } catch (e: Exception) {
            // An exception here is only logged and counted; no card, toast or notification is
            // shown for it.
            Log.e("МоиКаналы", "повторный приём упал: $e", e)
            Метрики.событие(this, "download", false, elapsedMs(startedAt), "crash", null, "")
        }
        // If the new intent led to a refusal card, closing waits until that card is dismissed.
        if (!refusalShown) close()
    }

    // Окно-посредник должно быть невидимым.
    private fun setupWindow() {
        try {
            // Transparent background and zero dim keep the sending app fully visible underneath.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setDimAmount(0f)
        } catch (e: Exception) {
            Log.w("МоиКаналы", "окно приёма: $e")
        }
    }

    // Если окно — корень своей задачи, убираем задачу целиком.
    private fun close() {
        try {
            // As task root, finishAndRemoveTask also removes the task from recents; otherwise
            // finish simply returns to the task this activity was started in.
            if (isTaskRoot) finishAndRemoveTask() else finish()
        } catch (e: Exception) {
            // Falls back to a plain finish if removing the task throws.
            try { finish() } catch (e1: Exception) { /* окно и так уходит */ }
        }
        // Окно закрывается без анимации.
        try {
            // Called after finish so the exit transition is suppressed; the call is deprecated on
            // newer API levels, hence the suppression.
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        } catch (e: Exception) {
            // Отказ анимации не должен уронить закрытие посредника.
        }
    }

    /**
     * Handles one share intent end to end. A null intent is refused with "no_intent". Actions
     * other than SEND and SEND_MULTIPLE return without any record or message, and the caller then
     * closes the window.
     */
    private fun receive(i: Intent?, startedAt: Long) {
        if (i == null) {
            reject("no_intent", "«Поделиться» пришло пустым — файла нет.", startedAt)
            return
        }
        val multiple = i.action == Intent.ACTION_SEND_MULTIPLE
        if (i.action != Intent.ACTION_SEND && !multiple) return
        // The multiple flag tells Вложения.адреса which form of the intent to read.
        val uris = Вложения.адреса(i, multiple)
        val form = Вложения.сводка(i)
        // EXTRA_TEXT is preferred, then EXTRA_SUBJECT, then an empty string, trimmed. Any
        // throwable while reading extras also yields an empty text.
        val intentText = try {
            (i.getStringExtra(Intent.EXTRA_TEXT) ?: i.getStringExtra(Intent.EXTRA_SUBJECT) ?: "")
                .trim()
        } catch (e: Throwable) {
            ""
        }
        // Дневник: что пришло и в какой форме.
        Диагностика.записать(
            this, "поделились",
            "форма: $form · вложений ${uris.size}" +
                if (uris.isEmpty() && intentText.isNotEmpty())
                    " · пришёл текст, а не файл: ${Диагностика.обрывок(intentText)}" else ""
        )
        // Вечный след: что пришло — сколько адресов и откуда.
        ЖурналПриёма.записать(
            this, "что пришло",
            "$form · адресов=${uris.size}" +
                (if (uris.isEmpty()) "" else " · откуда=${uris.joinToString(",") { Вложения.откуда(it) }}")
        )
        // With no attachment only text can carry a link. The link found by СсылкаПриёма.найти is
        // used; otherwise the share ends with the "share_text" refusal.
        if (uris.isEmpty()) {
            // Вложений нет — ищем ссылку на видео в тексте.
            val linkInText = СсылкаПриёма.найти(intentText)
            if (linkInText != null) {
                shareLink(linkInText, intentText, startedAt)
                return
            }
            reject(
                "share_text",
                "Ссылки на видео в тексте нет. Поделитесь ссылкой на ролик или файлом.",
                startedAt
            )
            return
        }

        // Read before opening, so the caption travels in the same package as the files.
        val senderCaption = Вложения.подписьОтправителя(i)
        // Все вложения открываем ещё из окна-посредника.
        val declaredType = i.type ?: ""
        val opened = ArrayList<ПередачаПриёма.Файл>()
        // Counts attachments rejected as not video; it is compared with openFails below.
        var notVideoCount = 0
        // Причины, по которым вложения не открылись.
        val openFails = ArrayList<String>()
        // Each URI is opened independently, so one failure does not stop the rest. For example,
        // with three URIs where one is a PDF, two files are passed on, openFails holds "не видео",
        // and the journal records "2 из 3".
        for (u in uris) {
            when (val result = openOne(u, declaredType)) {
                is OpenResult.OpenReady -> opened.add(result.file)
                OpenResult.OpenNotVideo -> {
                    notVideoCount++
                    openFails.add("не видео")
                    val name = Вложения.имяФайла(contentResolver, u)
                    val mime = Вложения.тип(contentResolver, u)
                    Диагностика.записать(this, "отказ", "это не видео — прислали «$name» (${mime.ifBlank { "тип неизвестен" }})")
                }
                is OpenResult.OpenError -> {
                    openFails.add(result.reason)
                    // Файл есть, а открыть его не получилось.
                    val name = Вложения.имяФайла(contentResolver, u)
                    Диагностика.записать(this, "отказ", "файл не открылся · ${result.reason} · $name")
                }
            }
        }
        if (opened.isEmpty()) {
            // "not_video" applies only when every failure was "не видео". For mixed failures such
            // as ["не видео", "файл пустой"], the result is "open_failed" with the first reason,
            // "не видео".
            if (notVideoCount > 0 && openFails.all { it == "не видео" }) {
                reject(
                    "not_video",
                    "Это не видео. «Мои каналы» принимают видеофайлы — выберите видео.",
                    startedAt
                )
            } else {
                // orEmpty and ifBlank cover a blank reason with a generic text.
                val reason = openFails.firstOrNull().orEmpty()
                reject(
                    "open_failed",
                    "Файл не открылся: ${reason.ifBlank { "вид файла недоступен" }}. " +
                        "Приложение-отправитель закрыло доступ — попробуйте поделиться ещё раз.",
                    startedAt
                )
            }
            return
        }

        // The files, with their open descriptors or cache copies, stay in ПередачаПриёма; the
        // service receives only this token under "copy_token".
        val token = ПередачаПриёма.положить(ПередачаПриёма.Пакет(opened, senderCaption))
        // Дневник: имя, тип и размер каждого вложения.
        for (file in opened) {
            Диагностика.записать(
                this, "вложение",
                "имя: ${file.name} · тип: ${file.type} · размер: ${
                    if (file.size > 0) "${file.size} Б" else "неизвестен"
                }"
            )
        }
        // Records the current receive with the file names and a total size.
        ПриёмСейчас.начать(
            this,
            opened.map { it.name },
            // Общий размер известен, только если известны размеры всех вложений.
            if (opened.any { it.size <= 0 }) 0 else opened.sumOf { it.size }
        )
        val service = Intent(this, DownloadService::class.java).putExtra("copy_token", token)
        try {
            // From API 26 a service started this way must be started with startForegroundService;
            // older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service)
            } else {
                startService(service)
            }
        } catch (e: Exception) {
            // Undoes the two earlier steps, dropping the parked package and ending the current
            // receive, before the "service_failed" refusal.
            ПередачаПриёма.забыть()
            ПриёмСейчас.закончить(this)
            reject(
                "service_failed",
                "Не удалось запустить приём видео: ${errorText(e)}",
                startedAt
            )
            return
        }
        // Written only after the service has started, with the names passed on and the reasons for
        // any skipped attachments.
        ЖурналПриёма.записать(
            this,
            "передано службе: ${opened.size} из ${uris.size} вложений",
            opened.joinToString(" | ") { it.name } +
                if (openFails.isEmpty()) "" else " · отказы: ${openFails.joinToString("; ")}"
        )
    }

    // Ссылка из «Поделиться»: скачивание по ней начинает служба.
    private fun shareLink(link: String, text: String, startedAt: Long) {
        // The domain is used as the display name; a blank domain becomes the word "ссылка".
        val source = СсылкаПриёма.домен(link).ifBlank { "ссылка" }
        // Only the first link, the one found by найти, is downloaded; the count is used only in
        // the log lines.
        val links = СсылкаПриёма.сколько(text)
        Диагностика.записать(
            this, "поделились ссылкой",
            "$source · " + Диагностика.обрывок(link) +
                if (links > 1) " · ссылок в тексте: $links (беру первую)" else ""
        )
        // Вечный след: полная ссылка и сколько ссылок было в тексте.
        ЖурналПриёма.записать(
            this, "поделились ссылкой",
            "$source · $link" + if (links > 1) " · всего ссылок $links, беру первую" else ""
        )
        // The size is passed as 0 because nothing is known about it before the download.
        ПриёмСейчас.начать(this, listOf(source), 0)
        // The link goes directly in the extra "ссылка"; nothing is parked in ПередачаПриёма, so
        // the failure path below has nothing to forget there.
        val service = Intent(this, DownloadService::class.java)
            .putExtra("ссылка", link)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service)
            } else {
                startService(service)
            }
        } catch (e: Exception) {
            ПриёмСейчас.закончить(this)
            Log.e("МоиКаналы", "служба ссылки не запустилась: $e", e)
            reject(
                "service_failed",
                "Не удалось начать скачивание: ${errorText(e)}",
                startedAt
            )
            return
        }
        // On the link path the "download_start" metric is recorded here, after the service has
        // started.
        Метрики.событие(this, "download_start", null, elapsedMs(startedAt), "ссылка", null, "")
    }

    /**
     * Returns OpenReady, OpenNotVideo or OpenError for one URI. canonicalPath resolves ".." and
     * symlinks before the prefix test, and appending the separator keeps a sibling directory whose
     * name merely starts with the same text from matching.
     */
    private fun openOne(u: Uri, declaredType: String): OpenResult {
        // Путь file:// в личную папку приложения не открываем: иначе чужое приложение
        // получило бы наши файлы, прочитанные нашими же правами.
        if (u.scheme == "file" && File(u.path.orEmpty()).canonicalPath
                .startsWith(File(applicationInfo.dataDir).canonicalPath + File.separator)
        ) return OpenResult.OpenError("нет доступа к файлу")
        // The name and provider type come from the content resolver; both feed the type decision
        // below and the stored Файл.
        val name = Вложения.имяФайла(contentResolver, u)
        val providerType = Вложения.тип(contentResolver, u)
        // Сначала тип от провайдера, затем заявленный тип, затем имя файла.
        var typeResult = ПризнакиВидео.поТипу(providerType)
            ?: ПризнакиВидео.поТипу(declaredType)
            ?: ПризнакиВидео.поИмени(name)
        // Однозначно «не видео» по источнику — отказ безусловный.
        if (typeResult == false) return OpenResult.OpenNotVideo
        // typeResult is true for video, false for not video, and null when no source decided. Only
        // false causes a refusal.
        val pfd = try {
            contentResolver.openFileDescriptor(u, "r")
        } catch (e: Exception) {
            Log.e("МоиКаналы", "дескриптор не открылся (${Вложения.откуда(u)}): $e", e)
            // A failed open is logged and treated like a missing descriptor, so copyFile gets the
            // next attempt.
            null
        }
        // Без дескриптора копируем файл в кэш.
        if (pfd == null) return copyFile(u, name, providerType, declaredType, typeResult)
        // Stays empty unless the descriptor could not be rewound after sniffing.
        var header = ByteArray(0)
        // Header bytes are read only when the type sources left the decision open.
        if (typeResult == null) {
            val scan = ByteArray(32)
            val scanned = try {
                // Reads up to 32 raw bytes; an error gives -1, and an empty source gives 0.
                Os.read(pfd.fileDescriptor, scan, 0, scan.size)
            } catch (e: Exception) {
                -1
            }
            // With zero or negative scanned, typeResult stays null and the file is accepted below,
            // because only false is refused.
            if (scanned > 0) {
                // Если курсор не вернулся в начало, первые байты передаём вместе с файлом.
                try {
                    // Rewinds so the consumer reads from byte 0. Where seeking fails, as on a
                    // pipe, the bytes already consumed are kept in header instead.
                    Os.lseek(pfd.fileDescriptor, 0, OsConstants.SEEK_SET)
                } catch (e: Exception) {
                    header = scan.copyOf(scanned)
                }
                // Заголовок не распознан — считаем видео.
                typeResult = ПризнакиВидео.поЗаголовку(scan.copyOf(scanned)) ?: true
            }
        }
        if (typeResult == false) {
            // The descriptor is closed only on this refusal path; on success it is handed over
            // inside Файл.
            try { pfd.close() } catch (e: Exception) {}
            return OpenResult.OpenNotVideo
        }
        // The provider type is kept only if it starts with "video/"; otherwise "video/mp4" is
        // stored, and declaredType is never stored.
        val type = providerType?.takeIf { it.startsWith("video/") } ?: "video/mp4"
        // -1 marks an unknown size; any size of zero or below is later shown as unknown and zeroes
        // the total.
        val size = try { pfd.statSize } catch (e: Exception) { -1L }
        return OpenResult.OpenReady(ПередачаПриёма.Файл(name, type, pfd, null, header, size))
    }

    // Файл без дескриптора: пишем его в кэш приложения потоком, а не целиком
    // в память. Временный файл удаляем при ошибке.
    private fun copyFile(
        u: Uri,
        name: String,
        providerType: String?,
        declaredType: String,
        typeResult: Boolean?,
    ): OpenResult {
        // The cache subdirectory is ensured on every call; the result of mkdirs is not checked.
        val base = File(cacheDir, "приём").apply { mkdirs() }
        // Своя копия на каждое вложение: у нескольких вложений может быть одно имя.
        val out = Хранилище.свободноеИмя(base, Хранилище.безопасноеИмя(name))
        val written = try {
            // Для адресов file:// читаем файл напрямую.
            val fileInput: InputStream = if (u.scheme == "file" && u.path != null) {
                java.io.FileInputStream(File(u.path!!))
            } else {
                // A null stream from the resolver ends this attachment with an access error.
                contentResolver.openInputStream(u)
                    ?: return OpenResult.OpenError("нет доступа к файлу")
            }
            try {
                val stream = out.outputStream()
                try {
                    // Copies in 64 KiB chunks until read returns zero or less.
                    val chunk = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = fileInput.read(chunk)
                        if (read <= 0) break
                        stream.write(chunk, 0, read)
                        total += read
                    }
                    stream.flush()
                    // total becomes the value of the whole try expression and is assigned to
                    // written.
                    total
                } finally {
                    try { stream.close() } catch (e: Exception) {}
                }
            } finally {
                try { fileInput.close() } catch (e: Exception) {}
            }
        } catch (e: Exception) {
            // Any exception deletes the partial copy and is turned into a readable reason by
            // describeError.
            try { out.delete() } catch (e1: Exception) {}
            Log.e("МоиКаналы", "поток «Поделиться» не прочитался: $e", e)
            return OpenResult.OpenError(describeError(e, u))
        }
        // Пустую копию не принимаем.
        if (written <= 0L) {
            // Nothing was read, so the empty copy is deleted and the attachment is refused.
            try { out.delete() } catch (e: Exception) {}
            return OpenResult.OpenError("файл пустой")
        }
        // Тип так и не определён — проверяем заголовок копии.
        if (typeResult == null) {
            // Unlike openOne, an unreadable header or an unrecognised one is still accepted; only
            // an explicit false from поЗаголовку refuses.
            val scan = ByteArray(32)
            val scanned = try {
                // A single read may return fewer than 32 bytes; only the bytes actually read are
                // checked.
                out.inputStream().use { it.read(scan) }
            } catch (e: Exception) {
                -1
            }
            if (scanned > 0 &&
                ПризнакиВидео.поЗаголовку(scan.copyOf(scanned)) == false
            ) {
                try { out.delete() } catch (e: Exception) {}
                return OpenResult.OpenNotVideo
            }
        }
        // The same type rule as in openOne.
        val type = providerType?.takeIf { it.startsWith("video/") } ?: "video/mp4"
        // Вечный след: файл скопирован, сколько байт и какой тип заявлен.
        ЖурналПриёма.записать(
            this, "файл скопирован во время приёма",
            "$name · $written Б · $declaredType"
        )
        // No descriptor, the cache file instead, an empty header because the copy starts at byte
        // 0, and a size that is always above zero here.
        return OpenResult.OpenReady(ПередачаПриёма.Файл(name, type, null, out, ByteArray(0), written))
    }

    // Понятный текст ошибки открытия.
    private fun describeError(e: Exception, u: Uri): String {
        val filePath = if (u.scheme == "file") u.path else null
        val sourceExists = filePath?.let { File(it).exists() } == true
        return ОшибкаОткрытия.текст(u.scheme.orEmpty(), sourceExists, e.message.orEmpty())
    }

    // Длительность приёма в миллисекундах, не больше часа.
    private fun elapsedMs(startedAt: Long): Int =
        (System.currentTimeMillis() - startedAt).toInt().coerceIn(0, 60 * 60 * 1000)

    // Короткий текст ошибки для пользователя.
    private fun errorText(e: Exception): String =
        e.message?.take(160) ?: "служба не запустилась"

    /**
     * Order: metric, diary, journal, then the card or toast, then the notification, which is
     * attempted even when the card shows.
     */
    private fun reject(code: String, text: String, startedAt: Long) {
        Метрики.событие(this, "download", false, elapsedMs(startedAt), code, null, "")
        Диагностика.записать(this, "видео не принято", "код $code · $text")
        // Вечный след: почему видео не принято.
        ЖурналПриёма.записать(this, "не принято ($code)", text)
        if (!showReason(text)) toast(text)
        notifyShade(text)
    }

    /**
     * Показывает карточку с причиной отказа; окно закроется, когда карточку
     * закроют. Возвращает false, если карточку показать не удалось.
     */
    private fun showReason(text: String): Boolean {
        // A later refusal in the same activity reports success without showing anything, so the
        // first card and its text stay and no toast appears.
        if (refusalShown) return true
        return try {
            val dialog = buildCard(text)
            // Set before show, so every way of dismissing the card ends in close: the button,
            // back, an outside tap or the timeout.
            dialog.setOnDismissListener { reasonDialog = null; close() }
            dialog.show()
            reasonDialog = dialog
            refusalShown = true
            // Через минуту карточка закрывается сама.
            Handler(Looper.getMainLooper()).postDelayed({
                try { if (dialog.isShowing) dialog.dismiss() } catch (e: Exception) {}
            }, 60_000)
            true
        } catch (e: Exception) {
            Log.e("МоиКаналы", "экран причины не показался: $e", e)
            // refusalShown stays false, so the caller falls back to a toast and the window closes
            // at once.
            false
        }
    }

    // Карточка с причиной отказа и кнопкой «Понятно».
    private fun buildCard(text: String): Dialog {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Converts dp sizes to pixels through dp.
        val density = resources.displayMetrics.density
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 22), dp(density, 20), dp(density, 22), dp(density, 16))
            background = GradientDrawable().apply {
                cornerRadius = 18f * density
                setColor(Color.WHITE)
            }
        }
        card.addView(TextView(this).apply {
            this.text = "Видео не принято"
            setTextColor(Color.parseColor("#1B1B1F"))
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
        })
        card.addView(TextView(this).apply {
            this.text = text
            setTextColor(Color.parseColor("#3A3A40"))
            textSize = 15f
            setPadding(0, dp(density, 10), 0, 0)
        })
        card.addView(TextView(this).apply {
            this.text = "Видео осталось в том приложении — мы ничего не удаляли."
            setTextColor(Color.parseColor("#6B7280"))
            textSize = 13f
            setPadding(0, dp(density, 10), 0, 0)
        })
        card.addView(TextView(this).apply {
            this.text = "Понятно"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(density, 13), 0, dp(density, 13))
            background = GradientDrawable().apply {
                cornerRadius = 14f * density
                setColor(Color.parseColor("#2563EB"))
            }
            isClickable = true
            setOnClickListener {
                // If dismiss throws, the activity is closed directly so it does not stay open
                // invisibly.
                try { dialog.dismiss() } catch (e: Exception) { close() }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(density, 16) })
        dialog.setContentView(card)
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The card is 86% of the screen width; for example, 1080 px gives 928 px after
            // truncation.
            setLayout(
                (resources.displayMetrics.widthPixels * 0.86f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        // Outside taps and back also dismiss the card, and both end in close through the listener.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        return dialog
    }

    /**
     * Truncates toward zero; for example, density 2.75 and 22 dp give 60.5, which becomes 60 px.
     */
    private fun dp(density: Float, value: Int): Int = (density * value).toInt()

    private fun toast(text: String) {
        try {
            // Uses the application context rather than the activity, which may be finishing.
            Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.w("МоиКаналы", "тост приёма: $e")
        }
    }

    /**
     * Creates the channel on first use on API 26 and later. The fixed notification id means each
     * new refusal replaces the previous one.
     */
    private fun notifyShade(text: String) {
        try {
            // Without a NotificationManager nothing is posted.
            val manager = getSystemService(NotificationManager::class.java) ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                manager.getNotificationChannel("pintsave_share") == null
            ) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        "pintsave_share",
                        "Приём видео",
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ).apply {
                        description = "Что произошло при приёме видео из «Поделиться»"
                        setShowBadge(false)
                        enableVibration(false)
                    }
                )
            }
            val notification =
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder(this, "pintsave_share")
                } else {
                    @Suppress("DEPRECATION") Notification.Builder(this)
                })
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Видео не принято")
                    .setContentText(text)
                    .setStyle(Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .build()
            manager.notify(УВЕДОМЛЕНИЕ_ОШИБКИ, notification)
        } catch (e: Exception) {
            Log.e("МоиКаналы", "уведомление приёма не показалось: $e", e)
        }
    }

    // На Android 13+ разрешение на уведомления спрашиваем один раз.
    private fun ensureNotifications() {
        // Only API 33 and later have a runtime notification permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        try {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) return
            val prefs = getSharedPreferences("kan544", MODE_PRIVATE)
            // The flag is written before the request, so the prompt is attempted at most once,
            // whatever the user answers.
            if (prefs.getBoolean("спрашивали_уведомления", false)) return
            prefs.edit().putBoolean("спрашивали_уведомления", true).apply()
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 9)
        } catch (e: Exception) {
            Log.w("МоиКаналы", "разрешение на уведомления не запросилось: $e")
        }
    }

    // Итог открытия одного вложения.
    private sealed class OpenResult {
        /**
         * Carries the Файл that goes into the package passed to the service.
         */
        class OpenReady(val file: ПередачаПриёма.Файл) : OpenResult()
        /**
         * Counted in notVideoCount and recorded as "не видео".
         */
        object OpenNotVideo : OpenResult()
        /**
         * The reason text is collected in openFails and may appear in the refusal message.
         */
        class OpenError(val reason: String) : OpenResult()
    }

    private companion object {
        // Номер уведомления об отказе в приёме.
        const val УВЕДОМЛЕНИЕ_ОШИБКИ = 3
    }
}
