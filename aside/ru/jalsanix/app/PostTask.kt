package ru.jalsanix.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PostTask(
    private val ctx: Context,
    private val id: String,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private var варианты: SnapshotStateList<String>,
    private var очередьТг: SnapshotStateList<String>
) {
    enum class Step { ПУСТО, СКАЧИВАНИЕ, ОПИСАНИЕ, ГОТОВО, ПУБЛИКАЦИЯ, ЖДЁМ_ПОДТВЕРЖДЕНИЯ, ОПУБЛИКОВАНО, ОШИБКА, ЗАПЛАНИРОВАНО }

    var шаг by mutableStateOf(Step.ПУСТО)
        private set
    var имя by mutableStateOf("")
        private set
    var uri by mutableStateOf("")
        private set
    private var миниатюра by mutableStateOf("")
    private var размерБайт by mutableStateOf(0L)
    private var процент by mutableStateOf(-1)
    var выбран by mutableStateOf(0)            // индекс выбранного варианта
        private set
    private var пишу by mutableStateOf(false)
    private var статус by mutableStateOf("")
    private var ошибка by mutableStateOf("")
    var ждётСети by mutableStateOf(false)
        private set
    private var процентОтправки by mutableStateOf(-1)
    var этапОшибки by mutableStateOf("")
        private set
    var очередьId by mutableStateOf("")
        private set
    private var подтверждение by mutableStateOf("")
    private var пост by mutableStateOf("")
    private var опубликованоМс by mutableStateOf(0L)
    private var файлУдалён by mutableStateOf(false)
    private var заметка by mutableStateOf("")
    private var подсказкаШаринга by mutableStateOf("")
    private var исходныйUri by mutableStateOf("")
    var создан by mutableStateOf(System.currentTimeMillis())
        private set
    private var чистка by mutableStateOf("")   // "", "иду", "готово", "нет"
    private var когдаМс: Long by mutableStateOf(0L)

    // ── наблюдатель сети: при появлении сети отправляет ждущий пост ──────────────────
    private var сетьНаблюдатель: ConnectivityManager.NetworkCallback? = null

    fun слушатьСеть() {
        // Guards against registering a second callback; the field is set only after registration
        // succeeds, so a failed attempt can be retried.
        if (сетьНаблюдатель != null) return
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val наблюдатель = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Sends only when the post is ready and was left waiting for a network; other
                // steps ignore a new network.
                if (ждётСети && шаг == Step.ГОТОВО) отправить()
            }
        }
        try {
            manager.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                наблюдатель
            )
            сетьНаблюдатель = наблюдатель
        } catch (e: Exception) {
            Log.w("МоиКаналы", "наблюдатель сети не завелся: $e")
        }
    }

    // без ConnectivityManager считаем, что сеть есть
    fun естьСеть(): Boolean {
        // Without a ConnectivityManager the network is assumed present; with one, no active
        // network or no capabilities counts as offline.
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val сеть = manager.activeNetwork ?: return false
        val возможности = manager.getNetworkCapabilities(сеть) ?: return false
        return возможности.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun обновитьУстройство(откуда: String = "старт") {
        Устройство.обновить(откуда)
    }

    private fun учестьОтказ(e: Exception) {
        // Only a message containing "http 403" in any letter case triggers a device refresh; a
        // null message is ignored.
        if (e.message?.lowercase()?.contains("http 403") != true) return
        Устройство.обновить("отказ-403")
    }

    fun пустая() = шаг == Step.ПУСТО && uri.isBlank() && имя.isBlank()

    fun задатьСоздан(время: Long) {
        // Zero or negative times are ignored, so the stored creation time is never reset to
        // nothing.
        if (время <= 0L) return
        создан = время
        сохранить()
    }

    /** Этап ошибки человеческим языком. */
    fun этапОшибкиСловом(): String = when {
        // Prefix match, so any stage name beginning with "скачивание" maps to the download
        // wording.
        этапОшибки.startsWith("скачивание") -> "скачивание видео"
        этапОшибки == "описание" -> "описание текста"
        этапОшибки == "публикация" -> "отправка в канал"
        else -> ""
    }

    // ── подсказка из внешнего шаринга ──
    fun задатьПодсказку(текст: String) {
        подсказкаШаринга = текст.trim()
    }

    // ── ручная правка описания ─────────────────────
    fun ручнойТекст(текст: String) {
        val чистый = Описание.почистить(текст)
        if (чистый.isBlank()) return
        // Skips only a repeat of the currently selected text; the same text as another variant is
        // still appended.
        if (варианты.getOrNull(выбран) == чистый) return
        варианты.add(чистый); выбран = варианты.lastIndex
        if (шаг == Step.ОШИБКА) { ошибка = ""; этапОшибки = "" }
        // A published post keeps its step; only the text changes.
        if (шаг != Step.ОПУБЛИКОВАНО) шаг = Step.ГОТОВО
        статус = ""; заметка = "Описание заменено вручную."; пишу = false
        сохранить()
    }

    // ── фоновая чистка файла: новый uri, затем миниатюра ─────
    private fun проверитьЧистку() {
        if (uri.isBlank()) return
        // Captures the uri now, so cleaning works on the file that was current when it started.
        val исходный = uri
        чистка = "иду"; сохранить()
        scope.launch {
            val новое = withContext(Dispatchers.IO) {
                val готово = EngineChecks.cleanFileName(ctx, исходный)
                if (готово.isNotBlank()) {
                    ProgressConsole.push(ctx, ConsoleStage.ПОДГОТОВКА, "очистка названия: готово", id = id)
                }
                готово
            }
            // A blank result means cleaning failed; uri and thumbnail stay unchanged.
            if (новое.isBlank()) { чистка = "нет"; сохранить(); return@launch }
            uri = новое; чистка = "готово"
            val кадр = withContext(Dispatchers.IO) { TransferAndroid.saveThumbnail(ctx, новое) }
            // A blank thumbnail result keeps the previous one.
            if (кадр.isNotBlank()) миниатюра = кадр
            сохранить()
        }
    }

    // ── восстановление состояния после перезапуска ──────
    fun восстановить() {
        обновитьПринятые()
        // A missing or blank record leaves all fields at their defaults.
        val data = prefs.getString(id, "") ?: ""
        if (data.isBlank()) return
        try {
            val j = JSONObject(data)
            // A missing name keeps the current one rather than blanking it; the creation time
            // below works the same way.
            имя = j.optString("имя", имя)
            подсказкаШаринга = j.optString("подсказка", "")
            исходныйUri = j.optString("источник", "")
            uri = j.optString("uri", "")
            миниатюра = j.optString("миниатюра", "")
            размерБайт = j.optLong("размер", 0L)
            выбран = j.optInt("выбран", 0)
            очередьId = j.optString("очередь", "")
            // Both lists are cleared before refilling, and blank entries are skipped, so indexes
            // refer only to non-blank items.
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
            // Clamps the saved index to the loaded variants, e.g. index 5 with 3 variants becomes
            // 2; with none it becomes 0.
            if (выбран !in 0 until варианты.size) выбран = (варианты.size - 1).coerceAtLeast(0)
            // Unknown or missing step names fall back to ПУСТО instead of throwing.
            шаг = when (j.optString("шаг", "ПУСТО")) {
                "СКАЧИВАНИЕ" -> Step.СКАЧИВАНИЕ
                "ОПИСАНИЕ" -> Step.ОПИСАНИЕ
                "ГОТОВО" -> Step.ГОТОВО
                "ПУБЛИКАЦИЯ" -> Step.ПУБЛИКАЦИЯ
                "ЖДЁМ_ПОДТВЕРЖДЕНИЯ" -> Step.ЖДЁМ_ПОДТВЕРЖДЕНИЯ
                "ОПУБЛИКОВАНО" -> Step.ОПУБЛИКОВАНО
                "ЗАПЛАНИРОВАНО" -> Step.ЗАПЛАНИРОВАНО
                "ОШИБКА" -> Step.ОШИБКА
                else -> Step.ПУСТО
            }
            ошибка = j.optString("ошибка", "")
            этапОшибки = j.optString("этап", "")
            статус = j.optString("статус", "")
            ждётСети = j.optBoolean("ждёт_сети", false)
            создан = j.optLong("создан", создан)
            чистка = j.optString("чистка", "")
            когдаМс = j.optLong("когда", 0L)
            // Progress is not saved, so both percentages restart as unknown.
            процент = -1; процентОтправки = -1
            // скачивание оборвалось вместе с процессом — помечаем ошибкой
            if (шаг == Step.СКАЧИВАНИЕ && !DownloadService.running) {
                сорвать("скачивание", "Приём файла прервался: приложение закрыли. Выбери видео заново.")
            } else if (шаг == Step.ОПИСАНИЕ) {
                описать()          // оборванное на смене процесса — дописываем
            } else if (шаг == Step.ПУБЛИКАЦИЯ || шаг == Step.ЖДЁМ_ПОДТВЕРЖДЕНИЯ) {
                // An interrupted publish is treated as awaiting confirmation; polling needs both a
                // network and a queue id.
                шаг = Step.ЖДЁМ_ПОДТВЕРЖДЕНИЯ
                if (естьСеть() && очередьId.isNotBlank()) опрос()
            } else if (шаг == Step.ГОТОВО && ждётСети && естьСеть()) {
                отправить()
            }
            // Runs after the recovery branches, so it sees the step they leave.
            if (шаг == Step.ГОТОВО || шаг == Step.ОШИБКА) проверитьСервис()
        } catch (e: Exception) {
            Log.w("МоиКаналы", "состояние главной не прочиталось: $e")
        }
    }

}
