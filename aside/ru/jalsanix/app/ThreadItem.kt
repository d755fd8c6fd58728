package ru.jalsanix.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ПотокГлавной(
    internal val ctx: Context,
    private val scope: CoroutineScope
) {
    private var опросИдёт = false
    private var удаляю = false

    enum class Шаг { ПУСТО, СКАЧИВАНИЕ, ОПИСАНИЕ, ГОТОВО, ПУБЛИКАЦИЯ, ЖДЁМ_ПОДТВЕРЖДЕНИЯ, ОПУБЛИКОВАНО, ОШИБКА, ЗАПЛАНИРОВАНО }

    /**
     * Опрашивает сервер, пока пост ждёт подтверждения: первые пять минут каждые
     * 10 секунд, затем каждые 30 секунд, и не дольше двадцати минут.
     */
    fun опрос() {
        if (опросИдёт) return
        if (шаг != Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ) return
        // With no queue id there is nothing to poll, so the post fails at once.
        if (очередьId.isBlank()) {
            сорвать("публикация",
                    "Сервер принял файл, но не вернул номер записи — нажми «Повторить».")
            return
        }
        // The flag stops a second polling loop from starting; the finally block clears it so a
        // later call can poll again after a return or cancellation.
        опросИдёт = true
        scope.launch {
            val начало = System.currentTimeMillis()
            try {
                // The loop also ends when the step is changed elsewhere, such as by сорвать().
                while (isActive && шаг == Шаг.ЖДЁМ_ПОДТВЕРЖДЕНИЯ) {
                    val итог = withContext(Dispatchers.IO) { Подтверждение.проверить(очередьId) }
                    if (итог.постПодтверждён) {
                        подтверждение = Подтверждение.словами(итог)
                        пост = итог.пост
                        статус = ""
                        шаг = Шаг.ОПУБЛИКОВАНО
                        сохранить()
                        запомнитьПубликацию(итог.когда)
                        // Deletion runs only after the published state is saved.
                        удалитьПослеПодтверждения()
                        return@launch
                    }
                    if (итог.безСсылки) {
                        пост = ""
                        подтверждение = ""
                        статус = ""
                        шаг = Шаг.ГОТОВО
                        заметка = ПравилоУдаления.причинаОставить(итог.статус, итог.пост)
                        сохранить()
                        return@launch
                    }
                    if (итог.отказ) {
                        val причина = итог.причина
                        сорвать("публикация",
                                "Пост в канал не попал. " + (if (причина.isBlank()) "сторож не нашёл его в ленте" else причина))
                        return@launch
                    }
                    статус = Подтверждение.словами(итог)
                    // For "нет_связи" the last confirmation text is kept, since the server was not
                    // reached and gave nothing newer.
                    if (итог.статус != "нет_связи") {
                        подтверждение = ""
                    }
                    val прошло = System.currentTimeMillis() - начало
                    // 1200000 ms is a 20-minute cap. Leaving here keeps the step at
                    // ЖДЁМ_ПОДТВЕРЖДЕНИЯ, so a new опрос() call resumes polling.
                    if (прошло > 1200000L) return@launch
                    // 300000 ms is the first five minutes, polled every 10 s; after that every 30
                    // s. For example, at 6 minutes the next check comes 30 s later.
                    delay(if (прошло < 300000L) 10000L else 30000L)
                }
            } finally {
                опросИдёт = false
            }
        }
    }

    private fun удалитьПослеПодтверждения() {
        if (!УдалениеПослеПубликации.включено(ctx)) return
        if (удаляю) return
        if (Uri.isBlank() && имя.isBlank()) return
        if (!ПравилоУдаления.можноУдалить("done", пост)) {
            заметка = ПравилоУдаления.причинаОставить("done", пост)
            сохранить()
            return
        }
        // Blocks a second deletion while the IO work is still running.
        удаляю = true
        scope.launch {
            val итог = withContext(Dispatchers.IO) { стеретьКопии() }
            удаляю = false
            if (итог.видео && Uri.isNotBlank()) {
                файлУдалён = true
                КадрВидео.забыть(Uri)
                ЖурналПриёма.удаление(ctx, "авто", очередьId, пост, итог.освободилось)
            }
            окноУдаления = итог.окно
            if (итог.освободилось > 0L || итог.копийУдалено > 0) {
                Метрики.удалениеПослеПубликации(ctx, итог.освободилось,
                        УдалениеПослеПубликации.idРолика(Uri), "max", true, "")
            }
            // A pending system window comes first. Otherwise the existing note is kept.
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
        val момент = if (когда <= 0L) System.currentTimeMillis() / 1000L else когда
        // Seconds become milliseconds, e.g. 1700000000 becomes 1700000000000.
        опубликованоМс = 1000L * момент
        Опубликованные.запомнить(ctx, Опубликованные.Запись(
                if (очередьId.isBlank()) "ролик-$момент" else очередьId, имя, момент,
                пост, Uri, миниатюра, "Макс", размерБайт))
    }
}
