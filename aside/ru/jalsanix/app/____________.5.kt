package ru.jalsanix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ПотокГлавный(internal val ctx: Context, private val scope: CoroutineScope) {

    private var началоМс = 0L
    private var сторожСтарта: Job? = null
    private var варианты = SnapshotStateList<String>()

    enum class Шаг { ПУСТО, СКАЧИВАНИЕ, ОПИСАНИЕ, ГОТОВО, ПУБЛИКАЦИЯ, ЖДЁМ_ПОДТВЕРЖДЕНИЯ, ОПУБЛИКОВАНО, ОШИБКА, ЗАПЛАНИРОВАНО }

    /** Файл принят — ставим его в фоновое скачивание (DownloadService).
     *  `подсказкаИзвне` — текст, с которым пришёл файл. */
    fun принять(источник: Uri, имяФайла: String, подсказкаИзвне: String) {
        // Only the first receive sets the creation time. A repeated share keeps the original time.
        if (создан <= 0L) создан = System.currentTimeMillis()
        // A blank name falls back to a timestamped .mp4 name, so the card always has a file name.
        имя = имяФайла.ifBlank { "видео_${System.currentTimeMillis()}.mp4" }
        подсказкаШаринга = подсказкаИзвне.trim()
        Uri = ""; миниатюра = ""; подсказкаВхода = ""; варианты.clear(); выбран = 0
        пишу = false; ошибка = ""; этапОшибки = ""; ждётСети = false; процентОтправки = -1
        процент = -1; принятоБайт = 0; всегоБайт = 0; пауза = false; началоМс = System.currentTimeMillis()
        размерБайт = 0; очередьId = ""; подтверждение = ""; файлУдалён = false
        сохраняю = false; заметка = ""
        всегоБайт = 0; пауза = false; началоМс = System.currentTimeMillis()
        шаг = Шаг.СКАЧИВАНИЕ
        статус = "Скачиваю видео…"
        исходныйUri = источник.toString()
        сохранить()
        val rush = Intent(ctx, DownloadService::class.java)
            .putExtra("copy_uri", источник.toString())
            .putExtra("copy_name", имя)
        try {
            // From API 26 a service started from the background must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(rush) else ctx.startService(rush)
        } catch (e: Exception) {
            сорвать("скачивание", "Не удалось начать скачивание: ${e.message ?: "служба не запустилась"}")
            // Returning here skips the watchdog, so the startup error is not overwritten 3 seconds
            // later.
            return
        }
        // Сторож старта: если за 3 секунды не принято ни одного байта,
        // карточка уходит в ошибку, а не висит со «Скачиваю видео…».
        сторожСтарта?.cancel()
        сторожСтарта = scope.launch {
            delay(3000)
            // Two outcomes after 3 seconds with no bytes: if the service is no longer running, the
            // source was likely closed or deleted; if it is running, it is simply stalled. A later
            // first byte or a step change cancels neither branch, but both branches then skip the
            // error.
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
        процент = значение; if (байт > 0) принятоБайт = байт; if (всего > 0) всегоБайт = всего
        // The timer is only set when unset, so progress calls never restart the remaining-time
        // estimate.
        if (началоМс <= 0) началоМс = System.currentTimeMillis()
    }

    /** Сколько осталось до конца скачивания, словом; пусто вне скачивания и на паузе. */
    fun осталосьСловом(): String {
        // Elapsed time keeps growing during a pause, so no estimate is shown then.
        if (шаг != Шаг.СКАЧИВАНИЕ || пауза) return ""
        val прошло = if (началоМс > 0) System.currentTimeMillis() - началоМс else 0L
        return Формат.осталось(принятоБайт, всегоБайт, прошло)
    }

    /** Строка размера для прогресса: принято из всего — см. Формат. */
    fun размерыСловом(): String = Формат.из(принятоБайт, всегоБайт)

    /** Ставит скачивание на паузу. */
    fun поставитьПаузу() {
        // Repeated pause calls send no duplicate command to the service.
        if (шаг != Шаг.СКАЧИВАНИЕ || пауза) return
        пауза = true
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
        // With no running service nobody would answer the cancel command, so the card is cleared
        // locally.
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
        // An unusable link returns without touching the card state.
        val годная = СсылкаПриёма.годная(ссылка) ?: return
        if (создан <= 0L) создан = System.currentTimeMillis()
        исходныйUri = годная
        имя = СсылкаПриёма.домен(годная).ifBlank { "ссылка" }
        Uri = ""; миниатюра = ""; подсказкаВхода = ""; варианты.clear(); выбран = 0
        пишу = false; ошибка = ""; этапОшибки = ""; ждётСети = false; процентОтправки = -1
        процент = -1; принятоБайт = 0; всегоБайт = 0; пауза = false; началоМс = System.currentTimeMillis()
        шаг = Шаг.СКАЧИВАНИЕ
        статус = "Скачиваю видео…"
        сохранить()
        val домен = СсылкаПриёма.домен(годная).ifBlank { "ссылка" }
        // The diagnostic log gets only a fragment of the link. The receive journal keeps it whole.
        Диагностика.записать(ctx, "поделились ссылкой", "$домен · ${Диагностика.обрывок(годная)}")
        ЖурналПриёма.записать(ctx, "поделились ссылкой", "$домен · $годная")
        val srv = Intent(ctx, DownloadService::class.java).putExtra("ссылка", годная)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(srv) else ctx.startService(srv)
        } catch (e: Exception) {
            сорвать("скачивание", "Не удалось начать скачивание: ${e.message ?: "служба не запустилась"}")
        }
    }

    /** Запоминает исходную ссылку карточки, если она годная. */
    fun задатьИсточник(ссылка: String) {
        val годная = СсылкаПриёма.годная(ссылка) ?: return
        исходныйUri = годная; сохранить()
    }

    /** Скачивание отменено: карточку гасим с сообщением. */
    fun отмененоСкачивание() {
        // ОШИБКА is accepted too, so a cancel arriving after a failure still clears the card.
        if (шаг != Шаг.СКАЧИВАНИЕ && шаг != Шаг.ОШИБКА) return
        пауза = false
        очиститьКарточку("Скачивание отменено. Файл не сохранился.")
    }

    /** Служба приняла файл: карточка переходит к описанию. */
    fun файлПринят(новыйUri: String, имяФайла: String, размер: Long) {
        // The start watchdog is cancelled so a fast download is not flagged as stalled afterwards.
        сторожСтарта?.cancel()
        Uri = новыйUri; if (имяФайла.isNotBlank()) имя = имяФайла
        размерБайт = размер; процент = 100
        // Последний прогресс мог не прийти — всего байт добиваем размером файла.
        пауза = false; if (всегоБайт <= 0) всегоБайт = размер
        статус = ""; ошибка = ""; этапОшибки = ""; шаг = Шаг.ОПИСАНИЕ
        файлУдалён = false
        сохранить()
        // Миниатюра готовится в фоне; пустой результат карточку не меняет.
        scope.launch {
            // The thumbnail is built on the IO dispatcher and applied back in the flow's scope.
            val m = withContext(Dispatchers.IO) { SaveThumbnailAction(this@ПотокГлавный, новыйUri) }
            if (m.isNotBlank()) { миниатюра = m; сохранить() }
        }
        описать()
        проверитьЧистку()
    }

    /** Приём файла сорвался. */
    fun сбойПриёма(текст: String) = сорвать("скачивание", "Файл не скачался: $текст")

}
