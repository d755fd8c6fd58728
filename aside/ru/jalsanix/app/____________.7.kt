package ru.jalsanix.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ПотокГлавной(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private var варианты: SnapshotStateList<String>,
    var очередьТг: SnapshotStateList<String>
) {
    // Все шаги конвейера.
    enum class Шаг { ПУСТО, СКАЧИВАНИЕ, ОПИСАНИЕ, ГОТОВО, ПУБЛИКАЦИЯ, ЖДЁМ_ПОДТВЕРЖДЕНИЯ, ОПУБЛИКОВАНО, ОШИБКА, ЗАПЛАНИРОВАНО }

    // Фоновый цикл, который ждёт, пока сервис снова ответит.
    private var сторожСервиса: Job? = null

    fun проверитьСервис() {
        // A check already in flight wins, and checks run only in ГОТОВО or ОШИБКА, so an active
        // publish is never disturbed.
        if (проверяюСервис) return
        if (шаг != Шаг.ГОТОВО && шаг != Шаг.ОШИБКА) return
        проверяюСервис = true
        scope.launch {
            val жив = withContext(Dispatchers.IO) { ServiceAliveCheck() }
            сервисЖив = жив
            проверяюСервис = false
            // Не проснулся — дальше следит фоновый цикл, он сам себя погасит.
            if (!жив) следитьЗаСервисом()
        }
    }

    // Раз в 15 секунд спрашивает сервер, пока сервис не оживёт.
    private fun следитьЗаСервисом() {
        // Only one watcher loop runs at a time; a live job means the service is already being
        // watched.
        val сторож = сторожСервиса
        if (сторож != null && сторож.isActive) return
        сторожСервиса = scope.launch {
            // The loop also ends when another path sets сервисЖив to true, and then it stops
            // without a further request.
            while (!сервисЖив) {
                delay(15_000L)
                if (withContext(Dispatchers.IO) { ServiceLivenessCheck() }) сервисЖив = true
                if (сервисЖив) return@launch
            }
        }
    }

    // Сетевой сбой или 5xx — считаем сервис упавшим и начинаем следить за ним.
    private fun еслиСерверМолчит(e: Exception) {
        // A null message becomes empty, so only the two exception types can match it.
        val n = (e.message ?: "").lowercase()
        val сеть = e is UnknownHostException
            || e is SocketTimeoutException
            || n.contains("unable to resolve host")
            || n.contains("failed to connect")
            || n.contains("connection refused")
            || n.contains("http 5")   // 5xx — сервер жив телом, а головой нет
            || n.contains("http 502")
            || n.contains("http 503")
            || n.contains("http 504")
        if (!сеть) return
        сервисЖив = false
        следитьЗаСервисом()
    }

    // === ВЫБОР ВАРИАНТА ===
    fun выбрать(индекс: Int) {
        // An out-of-range index leaves the current choice untouched.
        if (индекс < 0 || индекс >= варианты.size) return
        выбран = индекс
        сохранить()
    }

    private fun подсказка(тон: Описание.Тон): String =
        Описание.подсказка(имя, подсказкаШаринга, варианты.getOrNull(выбран) ?: "", варианты.toList(), тон)

    // === ПЛАНИРОВАНИЕ ===
    fun задатьВремя(мс: Long) {
        if (шаг != Шаг.ГОТОВО && шаг != Шаг.ОШИБКА) return
        // Negative times clamp to 0, the same value вернутьсяКСейчас uses for "now".
        когдаМс = мс.coerceAtLeast(0L)
        // Новое время — значит попробовать ещё раз: с тем же вариантом,
        // без повторного анализа.
        if (шаг == Шаг.ОШИБКА) {
            ошибка = ""
            этапОшибки = ""
            шаг = Шаг.ГОТОВО
        }
        статус = ""
        заметка = ""
        сохранить()
    }

    fun вернутьсяКСейчас() {
        if (шаг != Шаг.ГОТОВО && шаг != Шаг.ОШИБКА) return
        когдаМс = 0L
        заметка = ""
        сохранить()
    }

    // Снимает запланированные записи на сервере: основную и записи для Telegram.
    fun отменитьПлан() {
        if (шаг != Шаг.ЗАПЛАНИРОВАНО) return
        if (отменяю) return
        // The main record goes first; blank Telegram ids and duplicates are skipped.
        val записи = ArrayList<String>()
        if (очередьId.isNotBlank()) записи.add(очередьId)
        for (id in очередьТг) {
            if (id.isNotBlank() && !записи.contains(id)) записи.add(id)
        }
        if (записи.isEmpty()) {
            заметка = "Сервер не дал номер записи — отменить нечего. Обнови карточку."
            return
        }
        отменяю = true
        заметка = ""
        scope.launch {
            var сбой: Exception? = null
            var нетНаСервере = 0
            try {
                withContext(Dispatchers.IO) {
                    // Every record is attempted even after a failure; сбой keeps only the last
                    // error.
                    for (id in записи) {
                        try {
                            СерверОчереди.отменить(ctx, id)
                        } catch (e: Exception) {
                            // Записи, которых на сервере уже нет, считаем отдельно.
                            if (e.message.orEmpty().contains("404")) нетНаСервере++
                            сбой = e
                        }
                    }
                }
            } finally {
                // The flag is released in finally, so a failed or cancelled request still allows
                // another try.
                отменяю = false
            }
            if (сбой == null) {
                шаг = Шаг.ГОТОВО
                когдаМс = 0L
                статус = ""
                заметка = "План отменён — пост не выйдет. Можно выбрать время заново."
                Диагностика.записать(ctx, "план отменён", "записей " + записи.size + ": " + записи.joinToString(","))
            } else if (нетНаСервере == записи.size) {
                шаг = Шаг.ГОТОВО
                когдаМс = 0L
                статус = ""
                заметка = "Такой записи на сервере уже нет — план снят, можно опубликовать заново."
            } else {
                заметка = "Не отменилось: " + человеческаяОшибка(сбой!!)
            }
            if (сбой != null) {
                Диагностика.записать(
                    ctx,
                    "отмена плана не удалась",
                    "записи " + записи.joinToString(",") + " · " + Диагностика.словами(сбой!!)
                )
            }
            // Ids are kept after a failed cancel so it can be retried.
            if (шаг == Шаг.ГОТОВО) {
                очередьТг.clear()
                очередьId = ""
            }
            сохранить()
        }
    }

    fun подписьПубликации(): String {
        return Таймер.подписьКнопки(когдаМс, System.currentTimeMillis())
    }

    // ── Куда публикует.
    private fun целиПубликации(): List<ПубликацияВКаналы.Цель> {
        // Выбор каналов не настроен — запасной путь через max.
        if (!ВыборКаналов.настроено(ctx))
            // Without channel selection, the only target is max, and only when it is enabled.
            return if (КаналыПубликации.макс(ctx)) listOf(ПубликацияВКаналы.Цель("max", "")) else emptyList()
        return ПубликацияВКаналы.цели(ВыборКаналов.набор(ctx))
    }
    fun подписьКаналов(): String = ПубликацияВКаналы.подпись(целиПубликации())
}
