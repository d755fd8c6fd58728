package ru.jalsanix.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ПотокГлавный(
    private val ctx: Context,
    private val scope: CoroutineScope
) {

    enum class Шаг { ПУСТО, СКАЧИВАНИЕ, ОПИСАНИЕ, ГОТОВО, ПУБЛИКАЦИЯ, ЖДЁМ_ПОДТВЕРЖДЕНИЯ, ОПУБЛИКОВАНО, ОШИБКА, ЗАПЛАНИРОВАНО }

    // Момент начала приёма, от которого считается скорость.
    private var началоМс = 0L

    /** Начинает фоновый приём файла: карточка переходит в СКАЧИВАНИЕ с чистым прогрессом. */
    fun начатьПриёмФоном(имена: List<String>, всего: Long, началиМс: Long) {
        // A repeated start during a running receive is ignored so progress is not reset;
        // уточнитьПриём updates it instead.
        if (шаг == Шаг.СКАЧИВАНИЕ) return    // приём уже идёт
        if (создан <= 0L) создан = System.currentTimeMillis()
        val обложка = имена.firstOrNull().orEmpty().trim()
        имя = when {
            // For example, names ["a.mp4", "b.mp4", "c.mp4"] give "a.mp4 (и ещё 2)". Only the
            // first name is checked for blank.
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
        // Zero means the size is unknown; уточнитьПриём fills it later only while it is still
        // zero.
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
        val обложка = имена.firstOrNull().orEmpty().trim()
        // A blank first name keeps the current name.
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
        if (время > 0L) создан = время
        файлПринят(uriФайла, имяФайла, размер)
    }

    /** Пришло не видео: на пустой карточке показывается подсказка, иначе — статус. */
    fun этоНеВидео(текст: String = "Поделись видео из Instagram") {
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
     * Must be assigned before any method that calls clear() or add() on it.
     */
    lateinit var варианты: SnapshotStateList<String>
        private set

    /**
     * Берёт следующий принятый файл из очереди, если карточка пуста.
     * Возвращает true, если файл взят в работу.
     */
    fun подхватить(): Boolean {
        обновитьПринятые()
        if (шаг != Шаг.ПУСТО) return false
        // A queue read failure counts as an empty queue.
        val запись = try {
            Принятые.взятьСледующее(ctx)
        } catch (e: Exception) {
            Log.w("МоиКаналы", "очередь принятых: $e")
            null
        }
        if (запись == null) return false
        подсказкаШаринга = запись.подсказка
        исходныйUri = ""
        заметка = ""
        варианты.clear()
        выбран = 0
        файлПринят(запись.uri, запись.имя, запись.размер)
        // The counter is refreshed again because the queue just shrank.
        обновитьПринятые()
        return true
    }

    /** Файл принят в фоне: берётся сразу, если карточка пуста или её приём сорвался. */
    fun принятоФоном(uriНовый: String, имяФайла: String, размер: Long) {
        // && binds tighter than ||, so a new file is taken on an empty card, or on an error whose
        // stage starts with "скачивание", such as the one приёмПрерван sets.
        if (шаг == Шаг.ПУСТО || шаг == Шаг.ОШИБКА && этапОшибки.startsWith("скачивание")) {
            try {
                // Removed from the queue first so подхватить does not take the same file again; a
                // failure here is only logged and the file is still taken.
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
        ещёПринято = try { Принятые.размер(ctx) } catch (e: Exception) { 0 }
    }

    /** Просит сервер написать описание в заданном тоне; результат добавляется новым вариантом. */
    fun описать(тон: Описание.Тон = Описание.Тон.ПЕРЕПИСАТЬ) {
        // пишу blocks a second request while one runs; the finally block clears it even when the
        // request fails.
        if (пишу || имя.isBlank()) return
        пишу = true
        ошибка = ""; этапОшибки = ""
        // Only the first description moves the card to ОПИСАНИЕ; later requests leave the step
        // unchanged, so the current text stays on screen.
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
        val подсказка = подсказка(тон)
        scope.launch {
            try {
                // The request runs on IO; the state changes after it run back in the scope's
                // context.
                val текст = withContext(Dispatchers.IO) { GenerateTextSuspend(подсказка, прежние) }
                сервисЖив = true
                варианты.add(текст)
                выбран = варианты.lastIndex
                шаг = Шаг.ГОТОВО
                статус = ""
                ошибка = ""
            } catch (e: Exception) {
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
        if (шаг != Шаг.ГОТОВО && шаг != Шаг.ОШИБКА) return
        if (uri.isBlank()) return        // файла нет — писать не по чему
        // Сервис недоступен — сначала проверить его.
        if (!сервисЖив) { проверитьСервис(); return }
        // The old error is cleared so it does not show while the new request runs.
        if (шаг == Шаг.ОШИБКА) {
            ошибка = ""; этапОшибки = ""; шаг = Шаг.ГОТОВО
            статус = ""
        }
        описать(тон)
    }

    /** Ещё один вариант в тоне «переписать». */
    fun новыйВариант() = другойВариант(Описание.Тон.ПЕРЕПИСАТЬ)
}
