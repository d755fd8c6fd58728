package ru.jalsanix.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.mutableStateListOf

import java.io.File

import org.json.JSONArray

/**
 * Список строк ленты: загрузка сохранённого порядка, строка приёма, файлы,
 * принятые снаружи, и файлы из папки, которых в списке нет.
 */
class СписокРоликов(private val ctx: Context) {

    /** Строки ленты в показанном порядке. */
    val строки = mutableStateListOf<ПотокГлавной>()

    private val prefs: SharedPreferences get() =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Сохранённые состояния строк по их id. */
    private val прежние: SharedPreferences get() =
        ctx.applicationContext.getSharedPreferences("kan491", Context.MODE_PRIVATE)

    /** Загрузить сохранённый порядок и строки. */
    fun загрузить() {
        // Loading runs only into an empty list. A second call returns at once, so saved rows are
        // never added twice.
        if (строки.isNotEmpty()) return
        for (id in порядок()) {
            if (id.isBlank()) continue
            // Строка приёма поднимается из своей записи, а не из прежних.
            if (id == ID_ПРИЁМА) {
                val запись = try {
                    ПриёмСейчас.прочитать(ctx)
                } catch (e: Exception) {
                    null
                }
                if (запись != null) {
                    val строка = ПотокГлавной(ctx, id).also { сделатьСтрокой(it) }
                    строка.начатьПриёмФоном(запись.имена, запись.всего, запись.началиМс)
                    строки.add(строка)
                    // Запись моложе трёх секунд считается только что начатой.
                    val свежая = System.currentTimeMillis() - запись.началиМс < 3000L
                    // A record younger than 3000 ms counts as live even with the service stopped.
                    // Started 2000 ms ago, it stays in progress; started 5000 ms ago, it is marked
                    // interrupted.
                    if (!DownloadService.running && !свежая) {
                        // Служба не идёт, а запись осталась — приём оборвался.
                        строка.приёмПрерван()
                        // Clearing the record here keeps the next load from raising the receive
                        // row from it again.
                        ПриёмСейчас.закончить(ctx)
                    }
                    continue
                }
                // Записи нет и служба не идёт — состояние строки приёма больше не нужно.
                if (!DownloadService.running) {
                    прежние.edit().remove(id).apply()
                    continue
                }
            }
            val строка = ПотокГлавной(ctx, id).also { сделатьСтрокой(it) }
            строка.восстановить()
            // Пустую строку не поднимаем.
            if (строка.пустая()) {
                строка.закрыть()
                прежние.edit().remove(id).apply()
                continue
            }
            строки.add(строка)
        }
        // The fixed id "ролик" is tried only when nothing was restored from the saved order.
        if (строки.isEmpty()) {
            // Порядка нет — пробуем строку с прежним фиксированным id.
            val первая = ПотокГлавной(ctx, "ролик").also { сделатьСтрокой(it) }
            первая.восстановить()
            if (первая.пустая()) первая.закрыть() else строки.add(первая)
        }
        // Sorting runs first. The two calls after it add rows, sort and save on their own, and the
        // final save also drops ids that were skipped as blank or empty.
        пересортировать()
        подхватитьПринятые()
        добратьИзПапки()
        сохранитьПорядок()
    }

    /**
     * Добавить строки для файлов из папки приложения, которые не заняты ни одной
     * строкой списка (см. [Восстановление.недостающие]).
     */
    fun добратьИзПапки() {
        val файлы = try {
            Хранилище.файлы(ctx).map { Восстановление.Файл(it.name, it.lastModified(), it.length()) }
        } catch (e: Exception) {
            Log.w("МоиКаналы", "приватная папка не прочиталась: $e")
            return
        }
        if (файлы.isEmpty()) return

        // Имена файлов, на которые уже указывают строки списка.
        val заняты = LinkedHashSet<String>()
        for (п in строки) {
            val имя = try {
                Хранилище.путь(ctx, п.uri)?.name
            } catch (e: Exception) {
                null
            } ?: continue
            // И само имя, и исходное.
            заняты.add(имя)
            заняты.add(Восстановление.исходноеИмя(имя))
        }

        val события = Восстановление.недостающие(файлы, заняты)
        if (события.isEmpty()) return

        val сейчас = System.currentTimeMillis()

        for (событие in события) {
            val файл = File(Хранилище.каталог(ctx), событие.имя)
            val uriStr = try {
                Хранилище.адрес(ctx, файл).toString()
            } catch (e: Exception) {
                Log.w("МоиКаналы", "файл «${событие.имя}» без адреса: $e")
                continue
            }
            // The same file name gives the same id on every run: a name whose hashCode is 255 gets
            // "фff". If a row already holds that id, a random id is used instead.
            val строка = ПотокГлавной(ctx, idДляФайла(событие.имя)).also { сделатьСтрокой(it) }
            строки.add(строка)
            строка.изФайла(uriStr, событие.имя, событие.размер,
                Восстановление.времяДляСтроки(событие.время, сейчас))
        }
        пересортировать()
        сохранитьПорядок()
    }

    /** Поставить в список файлы из очереди принятых. */
    fun подхватитьПринятые() {
        val записи = try {
            Принятые.записи(ctx)
        } catch (e: Exception) {
            Log.w("МоиКаналы", "очередь принятых не прочиталась: $e")
            emptyList()
        }
        if (записи.isEmpty()) return
        for (з in записи) {
            val существующая = строки.firstOrNull { it.uri == з.uri }
            if (существующая != null) {
                // Строка с этим адресом уже есть — только обновляем размер, если он другой.
                if (з.размер > 0L && существующая.размерБайт != з.размер) {
                    существующая.файлПринят(з.uri, з.имя, з.размер)
                }
                // Запись из очереди снимаем в любом случае.
                Принятые.убрать(ctx, з.uri)
                continue
            }
            val строка = ПотокГлавной(ctx, новыйId()).also { сделатьСтрокой(it) }
            строка.задатьПодсказку(з.подсказка)
            if (з.источник.isNotBlank()) строка.задатьИсточник(з.источник)
            // Время из записи, если оно есть, иначе текущее.
            строка.задатьСоздан(if (з.время > 0L) з.время else System.currentTimeMillis())
            // The row goes on top first, but the sort below moves it to its place by creation
            // time.
            строки.add(0, строка)
            строка.файлПринят(з.uri, з.имя, з.размер)
            Принятые.убрать(ctx, з.uri)
        }
        пересортировать()
        сохранитьПорядок()
    }

    /** Добавить строку под ссылку — наверх. */
    fun новая(источник: Uri, имя: String, подсказка: String = ""): ПотокГлавной {
        val строка = ПотокГлавной(ctx, новыйId()).also { сделатьСтрокой(it) }
        строка.задатьСоздан(System.currentTimeMillis())
        строки.add(0, строка)
        строка.принять(источник, имя, подсказка)
        сохранитьПорядок()
        return строка
    }

    /** Строка приёма: одна на всю ленту, ставится в начало. */
    fun строкаПриёма(запись: ПриёмСейчас.ImportRecord? = null): ПотокГлавной {
        // There is at most one receive row. If it already exists, it is returned as is and the
        // passed record is ignored.
        строки.firstOrNull { it.id == ID_ПРИЁМА }?.let { return it }
        val строка = ПотокГлавной(ctx, ID_ПРИЁМА).also { сделатьСтрокой(it) }
        строки.add(0, строка)
        if (запись != null) строка.начатьПриёмФоном(запись.имена, запись.всего, запись.началиМс)
        else строка.начатьПриёмФоном()
        сохранитьПорядок()
        return строка
    }

    /** Отразить на строке приёма сохранённый сбой или ход приёма. */
    fun отразитьПриём() {
        // Сохранённый сбой показываем первым и забываем.
        val сбой = try {
            ПриёмСейчас.прочитатьСбой(ctx)
        } catch (e: Exception) {
            null
        }
        if (сбой != null) {
            // A stored failure becomes a one-name record with total 0.
            строкаПриёма(ПриёмСейчас.ImportRecord(listOf(сбой.имя), 0L, сбой.время))
                .apply {
                    if (сбой.ссылка.isNotBlank()) задатьИсточник(сбой.ссылка)
                    сбойСсылки(сбой.причина)
                }
            ПриёмСейчас.забытьСбой(ctx)
            // After a failure, the progress record is not read in this call.
            return
        }

        val запись = try {
            ПриёмСейчас.прочитать(ctx)
        } catch (e: Exception) {
            null
        }
        if (запись == null) {
            // Записи нет и служба не идёт — убираем строку приёма, если она всё ещё скачивает.
            if (!DownloadService.running) {
                // Only a receive row still downloading is removed. A row showing an error stays.
                строки.firstOrNull { it.id == ID_ПРИЁМА && it.шаг == ПотокГлавной.Шаг.СКАЧИВАНИЕ }
                    ?.let { убрать(it) }
            }
            return
        }
        // Запись моложе трёх секунд считается только что начатой.
        val свежая = System.currentTimeMillis() - запись.началиМс < 3000L
        if (!DownloadService.running && !свежая) {
            // Служба не идёт, а запись осталась — приём оборвался.
            val строка = строкаПриёма(запись)
            // Уже показанную ошибку не заменяем.
            if (строка.шаг != ПотокГлавной.Шаг.ОШИБКА) строка.приёмПрерван()
            ПриёмСейчас.закончить(ctx)
            return
        }
        val строка = строкаПриёма(запись)
        // A running download is updated in place. Any other step is restarted from the record.
        if (строка.шаг == ПотокГлавной.Шаг.СКАЧИВАНИЕ)
            строка.уточнитьПриём(запись.имена, запись.всего, запись.началиМс)
        else строка.начатьПриёмФоном(запись.имена, запись.всего, запись.началиМс)
    }

    /** Показать сбой ссылки на строке приёма; сохранённая запись о сбое забывается. */
    fun сбойСсылки(причина: String, ссылка: String) {
        // The stored failure is forgotten even when there is no receive row to show it on.
        ПриёмСейчас.забытьСбой(ctx)
        val строка = строки.firstOrNull { it.id == ID_ПРИЁМА } ?: return
        if (ссылка.isNotBlank()) строка.задатьИсточник(ссылка)
        строка.сбойСсылки(причина)
    }

    /**
     * Конец приёма: убираем строку приёма, снимаем запись о нём и подбираем
     * принятые файлы и файлы из папки.
     */
    fun завершитьПриём() {
        строки.firstOrNull { it.id == ID_ПРИЁМА }?.let { убрать(it) }
        try {
            ПриёмСейчас.закончить(ctx)
        } catch (e: Exception) {
            Log.w("МоиКаналы", "запись о приёме не снялась: $e")
        }
        подхватитьПринятые()
        добратьИзПапки()
    }

    /** Убрать строку из списка, стереть её сохранённое состояние и закрыть её. */
    fun убрать(п: ПотокГлавной) {
        строки.remove(п)
        try {
            прежние.edit().remove(п.id).apply()
        } catch (e: Exception) {
            Log.w("МоиКаналы", "состояние строки не стёрлось: $e")
        }
        п.закрыть()
        сохранитьПорядок()
    }

    fun закрыть() {
        // Rows are closed without touching the saved order or states, so the next load restores
        // them.
        for (п in строки) п.закрыть()
        строки.clear()
    }

    fun сохранитьПорядок() {
        val арр = JSONArray()
        for (п in строки) арр.put(п.id)
        try {
            prefs.edit().putString(КЛЮЧ, арр.toString()).apply()
        } catch (e: Exception) {
            Log.w("МоиКаналы", "порядок строк не сохранился: $e")
        }
    }

    private fun порядок(): List<String> {
        // A missing or unparsable order gives an empty list.
        val строка = prefs.getString(КЛЮЧ, "") ?: ""
        if (строка.isBlank()) return emptyList()
        val список = ArrayList<String>()
        try {
            val арр = JSONArray(строка)
            for (i in 0 until арр.length()) {
                val id = арр.optString(i, "")
                if (id.isNotBlank()) список.add(id)
            }
        } catch (e: Exception) {
            Log.w("МоиКаналы", "порядок строк не прочитался: $e")
        }
        return список
    }

    /** Сложить строки по времени создания, от новых к старым. */
    private fun пересортировать() {
        // The sort is stable, so rows with equal times keep their current order.
        val обновлено = строки.sortedByDescending { it.создан }
        строки.clear()
        строки.addAll(обновлено)
    }

    /** Проводка строки: её «убрать» убирает её из списка. */
    private fun сделатьСтрокой(п: ПотокГлавной) {
        п.onУбрать = { убрать(п) }
    }

    /**
     * The id is the millisecond time in base 36 plus a random hex part below 65535. At time 1000,
     * this gives "рrs_" followed by up to four hex digits.
     */
    private fun новыйId(): String = "р" + System.currentTimeMillis().toString(36) +
        "_" + (Math.random() * 65535).toInt().toString(16)

    // id строки файла — из хэша имени; если такой id уже занят, берётся новый.
    private fun idДляФайла(имя: String): String {
        val чистый = "ф" + Integer.toHexString(имя.hashCode())
        return if (строки.any { it.id == чистый }) новыйId() else чистый
    }

    private companion object {
        const val PREFS = "kan495"
        const val КЛЮЧ = "список"
        /** id строки приёма — фиксированный, потому что она одна на всю ленту. */
        const val ID_ПРИЁМА = "приём"
    }
}
