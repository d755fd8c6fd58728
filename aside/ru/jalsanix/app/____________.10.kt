package ru.jalsanix.app

import android.content.Context
import android.content.IntentSender
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.FilterInputStream
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.json.JSONArray
import org.json.JSONObject

class ПотокГлавной(
    private val ctx: Context,
    private val id: String,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private var варианты: SnapshotStateList<String>,
    private var очередьТг: SnapshotStateList<String>,
) {
    private var сетьНаблюдатель: ConnectivityManager.NetworkCallback? = null

    data class ИтогСтирания(
        val освободилось: Long,
        val видео: Boolean,
        val копийУдалено: Int,
        val копииОстались: Int,
        val окно: IntentSender?,
    )

    /** поток с подсчётом байт: сообщает, сколько уже прочитано */
    private class СчитающийПоток(
        вход: InputStream, private val сообщить: (Long) -> Unit,
    ) : FilterInputStream(вход) {
        private var прошло = 0L
        private fun учесть(n: Int) {
            if (n <= 0) return
            прошло += n
            // Reports the running total so far, not the size of this chunk.
            сообщить(прошло)
        }

        /**
         * Only real bytes count: -1 at end of stream adds nothing.
         * FilterInputStream.read(ByteArray) goes through the three-argument read, so those bytes
         * are counted once. skip() is not overridden, so skipped bytes are never counted.
         */
        override fun read(): Int = super.read().also { if (it >= 0) учесть(1) }
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) учесть(it) }
    }

    /** записать состояние в preferences */
    internal fun сохранить() {
        try {
            val o = JSONObject()
            o.put("имя", имя)
            o.put("подсказка", подсказкаШаринга)
            o.put("uri", uri)
            o.put("миниатюра", миниатюра)
            o.put("размер", размерБайт)
            o.put("выбран", выбран)
            o.put("очередь", очередьId)
            val очередь = JSONArray()
            for (n in очередьТг) очередь.put(n)
            o.put("очередь_тг", очередь)
            o.put("подтверждение", подтверждение)
            o.put("пост", пост)
            o.put("опубликовано_мс", опубликованоМс)
            o.put("файл_удалён", файлУдалён)
            o.put("заметка", заметка)
            val ва = JSONArray()
            for (v in варианты) ва.put(v)
            o.put("варианты", ва)
            // The step is stored by its enum name, so renaming a constant changes what is written.
            o.put("шаг", шаг.name)
            o.put("ошибка", ошибка)
            o.put("этап", этапОшибки)
            o.put("статус", статус)
            o.put("ждёт_сети", ждётСети)
            o.put("источник", исходныйUri)
            o.put("создан", создан)
            o.put("чистка", чистка)
            o.put("когда", когдаМс)
            // The whole state is one JSON string under this instance's id. apply() writes in the
            // background.
            prefs.edit().putString(id, o.toString()).apply()
        } catch (e: Exception) {
            Log.w("МоиКаналы", "состояние главной не сохранилось: $e")
        }
    }

    /** ошибка с этапом: запомнить этап и текст, перейти на шаг ОШИБКА */
    internal fun сорвать(этап: String, текст: String) {
        // The status is cleared and the state saved at once, so the error step survives a restart.
        этапОшибки = этап; ошибка = текст; статус = ""; шаг = Шаг.ОШИБКА
        сохранить()
    }

    /**
     * Unregistering a callback that was never registered throws, so that is ignored. Clearing the
     * field keeps a second call from unregistering again. After cancel the scope starts no new
     * coroutines.
     */
    fun закрыть() {
        (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.let { cm -> сетьНаблюдатель?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} } }
        сетьНаблюдатель = null
        scope.cancel()
    }

    /** простыми словами: что сломалось и что нажать */
    internal fun человеческаяОшибка(e: Exception): String {
        val m = (e.message ?: "").lowercase()
        return when {
            e is UnknownHostException || m.contains("unable to resolve host") ||
                m.contains("failed to connect") || m.contains("connection refused") ->
                "Нет связи с сервером. Проверь интернет и нажми «Повторить»."
            e is SocketTimeoutException || m.contains("timeout") || m.contains("timed out") ->
                "Сервер не ответил вовремя. Повтори — видео уже скачано, заново качать не нужно."
            m.contains("http 401") -> "Сервер не узнал устройство (401). Перезапусти приложение."
            m.contains("http 403") -> "Устройство не подтверждено (403). Подтверди его в Telegram — бот @example_helper_bot."
            m.contains("http 413") -> "Файл слишком большой для сервера (413)."
            m.contains("http 429") -> "Слишком часто (429). Повтори через минуту."
            m.contains("http 400") -> "Сервер не принял данные (400): ${e.message?.take(120) ?: ""}"
            // Checked after the specific codes, since it matches any "http 5…" text.
            m.contains("http 5") -> "Сервер сейчас не может обработать (5xx). Повтори позже."
            else -> (e.message ?: "неизвестная ошибка").take(200)
        }
    }

    enum class Шаг {
        ПУСТО,
        СКАЧИВАНИЕ,
        ОПИСАНИЕ,
        ГОТОВО,
        ПУБЛИКАЦИЯ,
        ЖДЁМ_ПОДТВЕРЖДЕНИЯ,
        ОПУБЛИКОВАНО,
        ОШИБКА,
        ЗАПЛАНИРОВАНО,
    }

    companion object
}
