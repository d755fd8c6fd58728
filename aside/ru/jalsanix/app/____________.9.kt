package ru.jalsanix.app

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ПотокГлавный(val ctx: Context, private val scope: CoroutineScope) {

    private var onУбрать: (() -> Unit)? = null
    private var началоМс = 0L
    private var варианты: SnapshotStateList<String> = mutableStateListOf()

    enum class Шаг {
        ПУСТО,
        СКАЧИВАНИЕ,
        ОПИСАНИЕ,
        ГОТОВО,
        ПУБЛИКАЦИЯ,
        ЖДЁМ_ПОДТВЕРЖДЕНИЯ,
        ОПУБЛИКОВАНО,
        ОШИБКА,
        ЗАПЛАНИРОВАНО
    }

    /** Стереть файл видео и его копии в галерее; возвращает, сколько освободилось и что осталось. */
    internal fun стеретьВсё(): ИтогСтирания {
        var стёрто = true
        var освобождено = 0L
        // A negative result from удалить means the file was not erased; otherwise it is the number
        // of bytes freed.
        if (uri.isNotBlank() && !файлУдалён) {
            try {
                val удалено = Хранилище.удалить(ctx, uri)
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
        // Bytes freed add up across both: a 40 MB file plus 10 MB of gallery copies gives 50 MB.
        return ИтогСтирания(освобождено + итог.освободилось, стёрто, итог.удалено, итог.осталось, итог.окно)
    }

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
        // Blocks a second save while one is running; the flag is reset in finally on both paths.
        if (сохраняю) return
        if (uri.isBlank() || файлУдалён) return
        сохраняю = true
        заметка = ""
        статус = "Сохраняю в галерею…"
        // Captured before launch because clearing the card empties the name before the copy is
        // recorded.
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
        if (uri.isBlank() && миниатюра.isBlank()) return
        // Address and size are read before uri is reset and the card is cleared, since both are
        // needed afterwards.
        val адрес = uri
        val размер = размерБайт
        // адрес сбрасывается сразу; если стереть не выйдет, он вернётся
        uri = ""
        // A card with only a thumbnail has no file, so it counts as deleted.
        val удалён = адрес.isBlank() || try {
            Хранилище.удалить(ctx, адрес) >= 0L
        } catch (e: Exception) {
            false
        }
        // The cached frame is forgotten whether or not the file was erased.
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
        // The state list is cleared in place, so observers keep the same list instance.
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
        заметка = сообщение
        сохранить()
        // Runs after the empty card has been saved.
        onУбрать?.invoke()
    }

    /**
     * Повторить ровно то действие, на котором сорвалось.
     * onВыбратьФайл — открыть выбор файла, если исходник уже недоступен.
     */
    fun повторить(onВыбратьФайл: () -> Unit) {
        // The stage is read before it is cleared, because the branches below depend on it.
        val этап = этапОшибки
        ошибка = ""
        этапОшибки = ""

        when {
            // Only web sources are downloaded again.
            этап == "ссылка" && исходныйUri.startsWith("http") -> {
                скачатьПоСсылке(исходныйUri)
                return
            }
            этап.startsWith("скачивание") && исходныйUri.isNotBlank() -> {
                // исходник может больше не открываться — тогда просим выбрать файл заново
                try {
                    принять(Uri.parse(исходныйUri), имя, подсказкаШаринга)
                } catch (e: Exception) {
                    сорвать("скачивание_старт", "Файл больше не открывается — выбери видео заново.")
                }
                return
            }
            // Resumes at the first missing piece: the file, then the variants, then the sending.
            шаг == Шаг.ОШИБКА -> when {
                uri.isBlank() -> { шаг = Шаг.ПУСТО; onВыбратьФайл() }
                варианты.isEmpty() -> { шаг = Шаг.ОПИСАНИЕ; описать() }
                естьСеть() -> отправить()
                else -> {
                    // нет связи — ждём её
                    ждётСети = true
                    шаг = Шаг.ГОТОВО
                    статус = "Нет связи — отправлю сам, как только она появится."
                }
            }
            else -> if (естьСеть() && uri.isNotBlank() && варианты.isNotEmpty()) отправить()
        }
        сохранить()
    }
}
