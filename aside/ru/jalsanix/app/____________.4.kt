package ru.jalsanix.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/** Один публикуемый пост со своим жизненным циклом. */
class ПотокГлавной(internal val ctx: Context, val id: String = "ролик") {
    enum class Шаг { ПУСТО, СКАЧИВАНИЕ, ОПИСАНИЕ, ГОТОВО, ПУБЛИКАЦИЯ, ЖДЁМ_ПОДТВЕРЖДЕНИЯ, ОПУБЛИКОВАНО, ОШИБКА, ЗАПЛАНИРОВАНО }

    var шаг by mutableStateOf(Шаг.ПУСТО)
        internal set
    var имя by mutableStateOf("")
        private set
    private var подсказкаШаринга by mutableStateOf("")
    var uri by mutableStateOf("")
        private set
    var миниатюра by mutableStateOf("")
        private set
    /**
     * Starts at -1, outside 0..100, before any progress is recorded.
     */
    var процент by mutableIntStateOf(-1)
        private set
    var принятоБайт by mutableStateOf(0L)
        private set
    var всегоБайт by mutableStateOf(0L)
        private set
    var пауза by mutableStateOf(false)
        private set
    private var исходныйUri by mutableStateOf("")
    var размерБайт by mutableStateOf(0L)
        private set
    /**
     * A snapshot list, so Compose redraws when variants are added or removed.
     */
    val варианты = mutableStateListOf<String>()
    var выбран by mutableIntStateOf(0)
        private set
    var пишу by mutableStateOf(false)
        private set
    var статус by mutableStateOf("")
        internal set
    var ошибка by mutableStateOf("")
        private set
    var сервисЖив by mutableStateOf(true)
        private set
    var проверяюСервис by mutableStateOf(false)
        private set
    var ждётСети by mutableStateOf(false)
        internal set
    /**
     * Same -1 starting value as процент.
     */
    var процентОтправки by mutableIntStateOf(-1)
        internal set
    var этапОшибки by mutableStateOf("")
        private set
    var очередьId by mutableStateOf("")
        internal set
    val очередьТг = mutableStateListOf<String>()
    var подтверждение by mutableStateOf("")
        internal set
    var пост by mutableStateOf("")
        internal set
    var опубликованоМс by mutableStateOf(0L)
        internal set
    var файлУдалён by mutableStateOf(false)
        private set
    var сохраняю by mutableStateOf(false)
        private set
    var заметка by mutableStateOf("")
        internal set
    var когдаМс by mutableStateOf(0L)
        private set

    /** Состояние подтверждения берётся из общего [Устройство]. */
    val нужноПодтверждение: Boolean get() = Устройство.состояние.нужноПодтверждение
    val ссылкаПодтверждения: String get() = Устройство.состояние.ссылка
    val статусУстройства: String get() = Устройство.состояние.статус
    var отменяю by mutableStateOf(false)
        private set
    var окноУдаления: android.content.IntentSender? by mutableStateOf(null)
        private set
    var подсказкаВхода by mutableStateOf("")
        private set
    var ещёПринято by mutableIntStateOf(0)
        private set
    var onУбрать: (() -> Unit)? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs a launch at once, without redispatch, when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = ctx.applicationContext.getSharedPreferences("kan491", Context.MODE_PRIVATE)
    var создан by mutableStateOf(0L)
        private set
    private var опросИдёт = false
    private var удаляю = false
    private var началоМс = 0L
    private var сетьНаблюдатель: android.net.ConnectivityManager.NetworkCallback? = null
    private var сторожСервиса: Job? = null
    private var сторожСтарта: Job? = null

    companion object {
        const val ПОДСКАЗКА_ВХОДА = "Поделись видео из Instagram"
    }

    var чистка by mutableStateOf("")
        private set

    /** Хост исходной ссылки или пустая строка. */
    val источник: String
        get() = try {
            // A blank source link gives an empty host without parsing.
            if (исходныйUri.isBlank()) {
                ""
            } else {
                // A link without a host also yields an empty string.
                android.net.Uri.parse(исходныйUri).host.orEmpty()
            }
        } catch (e: Exception) {
            ""
        }

    /**
     * The file name includes id, so posts with different ids keep separate thumbnails. Posts left
     * on the default id share one file.
     */
    internal val файлМиниатюры: File get() = File(ctx.filesDir, "миниатюра_$id.jpg")

}
