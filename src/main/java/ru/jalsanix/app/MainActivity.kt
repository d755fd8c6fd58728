/*
 * Hosts the list of video rows, lets the user pick a video file and routes copy broadcasts to the
 * right row. onCreate starts the shared helpers, reads the theme, loads the list and registers the
 * receiver, all before setContent draws the main screen. The picked row is kept in ожидающая until
 * a COPY_DONE broadcast settles it. onResume continues unfinished descriptions and polls rows that
 * wait for confirmation. onDestroy unregisters the receiver and closes the list.
 */
package ru.jalsanix.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Главная активность приложения: держит список роликов ([СписокРоликов]), показывает главный
 * экран и принимает сигналы о ходе и итоге копирования выбранного файла.
 */
class MainActivity : ComponentActivity() {
    private var список: СписокРоликов? = null
    /**
     * Row created by the last file pick; gets the progress and the outcome of its copy.
     */
    private var ожидающая: ПотокГлавной? = null
    private var приём: BroadcastReceiver? = null

    /** Выбор видеофайла: доступ к нему закрепляется, а в список добавляется новая строка. */
    val выбратьФайл = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@registerForActivityResult
        try {
            // A persistable grant keeps the URI readable after the app restarts; if it fails, the
            // row is still added.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {
            // закрепить доступ удаётся не всегда
        }
        // A new pick replaces any earlier pending row; if the list is null, this becomes null.
        ожидающая = список?.новая(uri, Вложения.имяФайла(contentResolver, uri))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Доступ.контекст(this)
        Диагностика.старт(this)
        ВыгрузкаЖурнала.запланировать(this)
        // Тема читается до первой отрисовки.
        Тема.прочитать(this)
        // Метрики: старт, слежение за сетью и отправка, если пора.
        Метрики.старт(this)
        Метрики.слушатьСеть(this)
        Метрики.отправитьЕслиПора(this)
        askNotificationPermission()
        askStoragePermission()

        // Список роликов: загрузить и отразить текущий приём.
        val q = СписокРоликов(this).also { список = it }
        // Loading comes first, so the current receive state is reflected onto rows that already
        // exist.
        q.загрузить(); q.отразитьПриём()
        // Registered after список is set, because the receiver reads it on every broadcast.
        слушатьПриём()
        Устройство.обновить("старт")

        setContent {
            PintSaveTheme {
                PintSaveBackground {
                    // The second argument opens the system picker filtered to video MIME types.
                    ГлавныйЭкран(
                        q,
                        { выбратьФайл.launch(arrayOf("video/*")) }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        список?.let { q ->
            q.подхватитьПринятые(); q.отразитьПриём()
            Устройство.обновить("ON_RESUME")
            for (строка in q.строки) {
                // незаконченное описание — продолжить
                if (строка.шаг == ПотокГлавной.Шаг.ОПИСАНИЕ && !строка.пишу) строка.описать()
                // ждущие подтверждения — опросить
                if (строка.шаг == ПотокГлавной.Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ) строка.опрос()
            }
        }
    }

    /** Подписка на сигналы прогресса и завершения копирования. [ожидающая] задаётся выбором файла
     *  и очищается, когда файл принят, копирование отменено или завершилось ошибкой. */
    private fun слушатьПриём() {
        val получатель = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                i ?: return
                if (i.action == "ru.jalsanix.app.COPY_PROGRESS") {
                    // A missing percent arrives as -1, and missing byte counts arrive as 0.
                    val p = i.getIntExtra("процент", -1)
                    val s = i.getLongExtra("прочитано", 0)
                    val t = i.getLongExtra("всего", 0)
                    val a = ожидающая
                    // Progress goes to the pending row only while that row is still in the list;
                    // otherwise it goes to the receive row, but only if the download service runs
                    // or a current receive is stored.
                    if (a != null && (список?.строки?.any { it.id == a.id } == true)) {
                        // есть ожидающая строка в списке — прогресс идёт ей
                        a.прогресс(p, s, t)
                    } else if (DownloadService.running || ПриёмСейчас.прочитать(c ?: applicationContext) != null) {
                        // иначе — строке текущего приёма
                        список?.строкаПриёма()?.прогресс(p, s, t)
                    }
                    return
                }
                if (i.action != "ru.jalsanix.app.COPY_DONE") return
                // A cancellation clears the pending row and ends the receive state.
                if (i.getBooleanExtra("отменено", false)) {
                    ожидающая?.отмененоСкачивание(); ожидающая = null
                    список?.завершитьПриём()
                    return
                }
                val ошибка = i.getStringExtra("ошибка")
                if (!ошибка.isNullOrBlank()) {
                    // With no pending row, only errors flagged as a link refusal reach the list;
                    // other errors are dropped.
                    if (ожидающая == null) {
                        if (i.getBooleanExtra("отказ_ссылки", false))
                            список?.сбойСсылки(ошибка, i.getStringExtra("ссылка") ?: "")
                        return
                    }
                    ожидающая?.сбойПриёма(ошибка); ожидающая = null
                    return
                }
                // Files that come in through sharing end the receive state and leave ожидающая as
                // it is.
                if (i.getBooleanExtra("из_шаринга", false)) {
                    список?.завершитьПриём(); return
                }
                val uriStr = i.getStringExtra("получившийся_uri") ?: ""
                val имя = i.getStringExtra("имя") ?: ""
                val размер = i.getLongExtra("размер", 0)
                // If the result URI is blank, the row gets no file, but it is still released
                // below.
                if (uriStr.isNotBlank()) {
                    ожидающая?.файлПринят(uriStr, имя, размер)
                }
                ожидающая = null
            }
        }
        приём = получатель
        val f = IntentFilter().apply {
            addAction("ru.jalsanix.app.COPY_PROGRESS"); addAction("ru.jalsanix.app.COPY_DONE")
        }
        try {
            // сигналы внутренние: наружу не экспортируем, до Android 13 — через подписное разрешение
            ContextCompat.registerReceiver(this, получатель, f, ContextCompat.RECEIVER_NOT_EXPORTED)
        } catch (e: Exception) {
            Log.e("МоиКаналы", "приём сигналов скачивания: $e")
        }
    }

    override fun onDestroy() {
        // An unregister failure is ignored, so the list is still closed.
        try { приём?.let { unregisterReceiver(it) } } catch (_: Exception) {}
        список?.закрыть()
        super.onDestroy()
    }

    /**
     * Запрашивает разрешение показывать уведомления (Android 13+).
     */
    private fun askNotificationPermission() {
        // Below Android 13 this permission needs no runtime request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // Спрашиваем только один раз.
        val prefs = getSharedPreferences("pintsave", MODE_PRIVATE)
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        if (prefs.getBoolean("спрашивали_уведомления", false)) return
        // The flag is saved before the request, so a dismissed dialog is never shown again.
        prefs.edit().putBoolean("спрашивали_уведомления", true).apply()
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3)
    }

    /**
     * Запрашивает разрешение на запись во внешнее хранилище — только до Android 10.
     * Спрашиваем только один раз.
     */
    private fun askStoragePermission() {
        // From Android 10 on, the method returns at once without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        val prefs = getSharedPreferences("kan491", MODE_PRIVATE)
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return
        if (prefs.getBoolean("спрашивали_запись", false)) return
        // As with notifications, the flag is saved first, so the dialog appears at most once per
        // install.
        prefs.edit().putBoolean("спрашивали_запись", true).apply()
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 4)
    }
}
