package ru.jalsanix.app

import android.content.Context
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

/**
 * Очередь входящих роликов. Пока карточка занята, новый входящий файл не показывается сразу,
 * а ставится в эту очередь. Когда карточка освободится, [предложитьКарточке] берёт первую запись
 * и кладёт её в карточку; если очередь пустая — ничего не делает.
 *
 * Хранение — в SharedPreferences [PREFS], ключ [КЛЮЧ]: JSON-массив
 *   [{имя, uri, размер, время, подсказка, источник}]
 */
object Принятые {

    private const val PREFS = "kan493"
    private const val КЛЮЧ = "входящие"
    // Хранилище карточки — чтобы проверить, занята ли она, и записать в неё ролик из очереди.
    private const val PREFS_КАРТОЧКА = "kan491"
    private const val КЛЮЧ_КАРТОЧКА = "ролик"

    // ---- модель записи очереди ----
    /**
     * Запись очереди.
     *
     * **источник** (необяз.) — откуда пришёл ролик; "" — не указан.
     */
    data class QueueEntry(
        val имя: String,
        val uri: String,
        val размер: Long,
        val время: Long,          // момент добавления в очередь
        val подсказка: String,
        val источник: String = "",
    )

    // ---- геттеры / записи ----
    /**
     * Прочитать очередь. Записи без uri пропускаются; если JSON сломан — возвращается то,
     * что успело прочитаться.
     */
    @JvmStatic
    @Synchronized
    fun записи(ctx: Context): List<QueueEntry> {
        val raw = ctx.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(КЛЮЧ, "")
            .orEmpty()
        /**
         * A missing or blank key means an empty queue and skips parsing.
         */
        if (raw.isBlank()) return emptyList()
        val res = mutableListOf<QueueEntry>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Elements that are not objects are skipped instead of failing the whole read.
                val o = arr.optJSONObject(i) ?: continue
                val uri = o.optString("uri", "")
                if (uri.isBlank()) continue
                res.add(
                    QueueEntry(
                        имя = o.optString("имя", ""),
                        uri = uri,
                        размер = o.optLong("размер", 0L),
                        время = o.optLong("время", 0L),
                        подсказка = o.optString("подсказка", ""),
                        источник = o.optString("источник", ""),
                    )
                )
            }
        } catch (e: Exception) {
            // Entries parsed before the error are still returned, so a later save drops everything
            // after the broken point.
            Log.w("МоиКаналы", "очередь принятых не прочиталась: $e")
        }
        return res
    }

    /**
     * Parses the whole stored queue on each call.
     */
    @JvmStatic
    fun размер(ctx: Context): Int = записи(ctx).size

    /**
     * Добавить ролик в очередь без метки источника. Если запись с таким uri уже есть — ничего
     * не делает.
     * **@Synchronized** — чтобы параллельные чтение-изменение-запись очереди не теряли записи.
     */
    @JvmStatic
    @Synchronized
    fun добавить(ctx: Context, имя: String, uri: String, размер: Long, подсказка: String) {
        добавить(ctx, имя, uri, размер, подсказка, источник = "")
    }

    /**
     * Вариант с меткой [источник]. Дедуп по uri как в варианте без источника.
     */
    @JvmStatic
    @Synchronized
    fun добавить(ctx: Context, имя: String, uri: String, размер: Long, подсказка: String, источник: String) {
        if (uri.isBlank()) return
        val list = записи(ctx).toMutableList()
        // Dedup compares the exact uri string, and the existing entry keeps its original time and
        // position.
        if (list.any { it.uri == uri }) return // уже в очереди
        // The time is stamped here, not taken from the caller.
        list.add(QueueEntry(имя, uri, размер, System.currentTimeMillis(), подсказка, источник = источник))
        сохранитьОчередь(ctx, list)
    }

    /**
     * Взять ролик с головы очереди. Возвращает запись и удаляет её из очереди. `null`, если пусто.
     */
    @JvmStatic
    @Synchronized
    fun взятьСледующее(ctx: Context): QueueEntry? {
        val list = записи(ctx).toMutableList()
        if (list.isEmpty()) return null
        // New entries go to the end, so the head is the oldest: after adding A, B, C, the first
        // take returns A and leaves B, C.
        val head = list.removeAt(0)
        сохранитьОчередь(ctx, list)
        return head
    }

    /**
     * Убрать конкретную запись по uri. Очередь перезаписывается, только если что-то удалилось.
     */
    @JvmStatic
    @Synchronized
    fun убрать(ctx: Context, uri: String) {
        val list = записи(ctx).toMutableList()
        val before = list.size
        list.removeAll { it.uri == uri }
        // Skips the write when no entry had this uri.
        if (list.size != before) сохранитьОчередь(ctx, list)
    }

    /**
     * Если карточка пустая — взять следующего из очереди и положить в карточку. Если карточка
     * занята или очередь пустая — ничего не делает.
     */
    @JvmStatic
    @Synchronized
    fun предложитьКарточке(ctx: Context) {
        // The card check and the take run under the same object lock, and the nested calls
        // re-enter it, so two offers on this object cannot both see an empty card and each take a
        // different entry.
        if (!карточкаПустая(ctx)) return
        // The entry leaves the queue before the card is written, so a failed card write does not
        // put it back.
        val e = взятьСледующее(ctx) ?: return
        // Карточка свободна → кладём запись как ожидающий файл.
        записатьКарточку(ctx, e)
    }

    /**
     * Пустая ли карточка: записи нет, шаг ПУСТО или ошибка на этапе скачивания.
     * Нечитаемая запись карточки тоже считается пустой.
     */
    @JvmStatic
    @Synchronized
    fun карточкаПустая(ctx: Context): Boolean {
        val p = ctx.applicationContext.getSharedPreferences(PREFS_КАРТОЧКА, Context.MODE_PRIVATE)
        val raw = p.getString(КЛЮЧ_КАРТОЧКА, "").orEmpty()
        if (raw.isBlank()) return true
        return try {
            val j = JSONObject(raw)
            // A card without a step field counts as empty.
            val шаг = j.optString("шаг", "ПУСТО")
            when (шаг) {
                "ПУСТО" -> true
                "ОШИБКА" -> {
                    // Only the prefix is checked, so any stage whose name begins with "скачивание"
                    // frees the card.
                    val этап = j.optString("этап", "")
                    // Ошибка скачивания считается пустой карточкой, остальные ошибки — нет.
                    этап.startsWith("скачивание")
                }
                // Любой другой шаг — карточка занята.
                else -> false
            }
        } catch (e: Exception) {
            // An unreadable card counts as empty, so the next queued entry overwrites it.
            true
        }
    }

    // ---- внутренние помощники ----

    private fun сохранитьОчередь(ctx: Context, список: List<QueueEntry>) {
        val arr = JSONArray()
        for (it in список) {
            arr.put(
                JSONObject()
                    .put("имя", it.имя)
                    .put("uri", it.uri)
                    .put("размер", it.размер)
                    .put("время", it.время)
                    .put("подсказка", it.подсказка)
                    .put("источник", it.источник)
            )
        }
        // apply() writes to disk later, but the in-memory prefs update at once, so the next read
        // already sees the new list.
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(КЛЮЧ, arr.toString())
            .apply()
    }

    /**
     * Записать в карточку запись из очереди как ожидающий файл на шаге ОПИСАНИЕ; имя, подсказка,
     * uri, размер и источник — из записи, остальное по умолчанию.
     */
    private fun записатьКарточку(ctx: Context, q: QueueEntry) {
        try {
            val j = JSONObject()
                .put("имя", q.имя)
                .put("подсказка", q.подсказка)
                .put("uri", q.uri)
                .put("миниатюра", "")
                .put("размер", q.размер)
                .put("выбран", 0)
                .put("очередь", "")
                .put("подтверждение", "")
                .put("файл_удалён", false)
                .put("заметка", "")
                .put("варианты", JSONArray())
                .put("шаг", "ОПИСАНИЕ")
                .put("ошибка", "")
                .put("этап", "")
                .put("статус", "")
                .put("ждёт_сети", false)
                .put("источник", q.источник)
            ctx.applicationContext.getSharedPreferences(PREFS_КАРТОЧКА, Context.MODE_PRIVATE).edit()
                .putString(КЛЮЧ_КАРТОЧКА, j.toString())
                .apply()
        } catch (e: Exception) {
            Log.w("МоиКаналы", "карточка из очереди не записалась: $e")
        }
    }
}
