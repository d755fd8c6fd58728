package ru.jalsanix.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Привязка устройства к аккаунту — процессный синглтон.
 *
 * Состояние держится в обозреваемом Compose-состоянии [состояние]; сеть и хранилище —
 * через [Доступ], разбор и решения — через [Привязка].
 */
object Устройство {

    /**
     * Поколение сессии устройства: растёт на каждый успешный перевыпуск кода. Опрос
     * статуса стартует под текущим [generation] и в конце сверяет, всё ли ещё оно —
     * если код менялся во время опроса, срок из ответа не применяется.
     */
    private var generation = 0

    /**
     * Main.immediate keeps every write to состояние on the main thread. SupervisorJob means one
     * failed launch does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Состояние экрана — Compose его читает. */
    var состояние by mutableStateOf(Привязка.Состояние())
        private set

    /**
     * Подтянуть состояние устройства с сервера. Новое устройство сначала регистрируется,
     * затем опрашивается статус. Результат кладётся в [состояние]. Пока идёт опрос или
     * другое действие, повторный вызов ничего не делает.
     */
    fun обновить(откуда: String = "старт") {
        // Either flag blocks a new poll, so a poll never overlaps a reissue or another poll.
        if (состояние.занято || состояние.опрос) return
        состояние = состояние.copy(опрос = true)
        // Captured before launching. The checks below compare it with generation, which a
        // successful reissue during this poll will have moved on.
        val gen = generation
        scope.launch {
            try {
            var justRegistered = false
            if (Привязка.нужнаРегистрация(Доступ.устройствоИд())) {
                justRegistered = withContext(Dispatchers.IO) { registerWithLog() }
                if (!justRegistered) {
                    // Регистрации нет — статуса не спросить
                    if (gen == generation) {
                        // Skipped if a reissue finished meanwhile, so a newer state is not
                        // overwritten with the no-registration status.
                        состояние = состояние.соСтатусом(Привязка.статусБезРегистрации(), 0L)
                    }
                    Log.w("МоиКаналы", "устройство: регистрации нет — статус не спросить, вход=$откуда")
                    return@launch
                }
            }

            var info = withContext(Dispatchers.IO) { pollStatus() }
            // Сервер не знает наш device_id (status=unknown) — перерегистрируемся и спросим статус ещё раз
            if (info.статус == "unknown") {
                // The old record is dropped on the same IO call just before re-registering, so a
                // failed registration still leaves no stale device_id.
                val re = withContext(Dispatchers.IO) {
                    // Забываем старую запись устройства перед новой регистрацией
                    Доступ.забытьУстройство()
                    registerWithLog()
                }
                // If re-registration failed, info keeps the "unknown" answer and that is what gets
                // shown.
                if (re) info = withContext(Dispatchers.IO) { pollStatus() }
                Log.i("МоиКаналы", "устройство: сервер не знал запись — перезавели=$re, статус=${info.статус}, id=${Доступ.устройствоИд()}")
            }

            // applyTerm runs before the next line reads срокПривязки(), so the shown term already
            // reflects this answer. The stored live link (from registration or an earlier start)
            // goes into the state too, so that действовать can use it without the network.
            if (gen == generation) applyTerm(info)  // срок не применяем, если код сменился во время опроса
            состояние = состояние.copy(ссылка = Доступ.ссылкаЖивая().ifBlank { состояние.ссылка })
                .соСтатусом(info.статус, Доступ.срокПривязки())

            if (justRegistered) {
                Log.i("МоиКаналы", "устройство: регистрация → ${info.статус}, id=${Доступ.устройствоИд()}, имя=${Доступ.имяУстройства()}")
            }
            Log.i("МоиКаналы", "устройство: статус=${info.статус}, срок=${Доступ.срокПривязки()}, жив=${info.жив}, жива=${состояние.жива(System.currentTimeMillis())}, вход=$откуда")
            } catch (e: Exception) {
                Log.w("МоиКаналы", "устройство: опрос не удался — $e")
            } finally {
                // Runs on the early return@launch and on exceptions too. Without it опрос would
                // stay true and every later обновить would return at once.
                состояние = состояние.copy(опрос = false)
            }
        }
    }

    /**
     * Подключить устройство заново: зарегистрировать, если его ещё нет, затем обновить статус.
     */
    fun подключитьЗаново() {
        if (состояние.занято || состояние.опрос) return
        состояние = состояние.copy(занято = true)
        scope.launch {
            try {
                // Регистрируем, только если устройства ещё нет
                if (Привязка.нужнаРегистрация(Доступ.устройствоИд())) {
                    withContext(Dispatchers.IO) { registerWithLog() }
                }
            } finally {
                // Cleared before обновить is called, because обновить returns immediately while
                // занято is set.
                состояние = состояние.copy(занято = false)
            }
            // После регистрации спрашиваем статус
            обновить("кнопка-подключить")
        }
    }

    /** Регистрация устройства с логом результата; true — сервер выдал device_id. */
    private fun registerWithLog(): Boolean = try {
        Доступ.завести()
        val id = Доступ.устройствоИд()
        // A call that does not throw but leaves no id still counts as a failed registration.
        if (id.isEmpty()) {
            Log.w("МоиКаналы", "устройство: сервер не вернул device_id")
            false
        } else {
            Log.i("МоиКаналы", "устройство: регистрация → id=$id, имя=${Доступ.имяУстройства()}")
            true
        }
    } catch (e: Exception) {
        Log.w("МоиКаналы", "устройство: регистрация не удалась — $e")
        false
    }

    /** Зафиксировать в хранилище то, что сказал сервер о живости ссылки в полученном статусе. */
    private fun applyTerm(info: Привязка.Сведения) {
        // Other statuses leave the stored term untouched. A live link with до of 0 or less also
        // leaves it untouched.
        if (info.статус != "pending") return            // живость считаем только для ожидающей ссылки
        if (info.жив && info.до > 0L) Доступ.сохранитьСрок(info.до)
        else if (!info.жив) Доступ.забытьСрок()   // ссылка не жива — срок забываем
    }

    /** Опрос статуса: две попытки подряд, пауза только между ними (без паузы после последней). */
    private fun pollStatus(): Привязка.Сведения {
        var last: Привязка.Сведения? = null
        // A null answer and an "offline" answer are both retried. Any other status is returned at
        // once.
        repeat(2) { i ->
            val got = Доступ.привязка()
            if (got != null) {
                if (got.статус != "offline") return got    // ответ с сервера — отдаём
                last = got
            }
            if (i == 0) try {
                // Sleeps only after the first attempt, so the worst case is two requests plus 600
                // ms on the IO thread.
                Thread.sleep(600L)
            } catch (_: InterruptedException) {
                // сон прерван — просто продолжаем
            }
        }
        // Ответа с сервера так и не было — офлайн
        return last ?: Привязка.Сведения("offline", 0L, false)
    }

    /**
     * Действие со ссылкой, гейтящееся живостью срока в [состояние]:
     *  - ссылка ещё жива → тотчас открываем/копируем сохранённую (без сети);
     *  - ссылка просрочена или её нет → перевыпуск и действие с новой ссылкой.
     * копировать=true — скопировать ссылку; иначе — открыть её.
     */
    fun действовать(ctx: Context, копировать: Boolean) {
        if (состояние.занято) return
        состояние = состояние.copy(занято = true)
        scope.launch {
            try {
                // Liveness is read from the main-thread state. reissue checks the stored link
                // again before using the network.
                if (!состояние.жива(System.currentTimeMillis())) {
                    val result = withContext(Dispatchers.IO) { reissue() }
                    состояние = состояние.послеПеревыпуска(result)
                    // Bumped after the new state is set. A poll that started earlier then skips
                    // applyTerm, so it cannot replace the fresh term.
                    if (result.удался) generation++              // каждый успешный перевыпуск — новое поколение сессии
                    Log.i("МоиКаналы", "привязка: перевыпуск код=${result.код}, удался=${result.удался}, срок=${result.до}, осталось=${result.осталось}, текст=${result.сообщение}")
                    // The finally block still clears занято on this return.
                    if (!result.удался) return@launch
                }
                // A null or blank link does nothing and shows no message.
                состояние.ссылка?.takeIf { it.isNotBlank() }?.let {
                    if (копировать) {
                        УстройствоUI.скопировать(ctx, it)
                        состояние = состояние.copy(сообщение = "Ссылка скопирована — вставь её в чат бота.")
                    } else {
                        УстройствоUI.открыть(ctx, it)
                    }
                }
            } finally {
                состояние = состояние.copy(занято = false)
            }
        }
    }

    /** На фоне перевыпустить новый код (без открытия/копирования). */
    fun новыйКод() {
        if (состояние.занято) return
        состояние = состояние.copy(занято = true)
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { reissue(новый = true) }
                состояние = состояние.послеПеревыпуска(result)
                if (result.удался) generation++                  // новый код тоже новое поколение сессии
                Log.i("МоиКаналы", "привязка: новый код по кнопке код=${result.код}, удался=${result.удался}, срок=${result.до}")
            } finally {
                состояние = состояние.copy(занято = false)
            }
        }
    }

    /**
     * Перевыпуск ссылки (IO). Пока сохранённая ссылка ещё жива — берём её без сети,
     * если не просят [новый] код («Новый код»). Иначе при наличии id и секрета устройства
     * зовём /rebind; без них заводим устройство и берём его ссылку. Сетевой сбой отдаётся
     * итогом «нет связи».
     */
    private fun reissue(новый: Boolean = false): Привязка.Итог {
        val live = Доступ.ссылкаЖивая()
        if (!новый && live.isNotBlank()) {
            return Привязка.Итог(код = HttpURLConnection.HTTP_OK, ссылка = live, до = Доступ.срокПривязки())
        }
        val id = Доступ.устройствоИд()
        val secret = Доступ.секретУстройства()
        if (id.isNotEmpty() && secret.isNotEmpty()) {
            // Both values are URL-encoded, so '&' or '=' inside the secret cannot split the form
            // body.
            val body = "device_id=${URLEncoder.encode(id, "UTF-8")}&device_secret=${URLEncoder.encode(secret, "UTF-8")}"
            val response = try {
                Доступ.запросСОтветом(Доступ.адрес("/rebind"), body)
            } catch (e: Exception) {
                Log.w("МоиКаналы", "привязка: rebind не прошёл — $e")
                // Code 0 marks a request that got no HTTP answer at all.
                return Привязка.Итог(0, сообщение = "Нет связи с сервером — новый код не получен.")
            }
            val result = Привязка.разборПеревыпуска(response.код, response.тело)
            // Only a successful result is saved. A failed rebind keeps the previously stored link
            // and term.
            if (result.удался) Доступ.сохранитьПривязку(result.ссылка, result.до)     // сохраняем новую ссылку и её срок
            return result
        }
        // Устройство не зарегистрировано — регистрируем и берём привязку
        return try {
            Доступ.завести()
            val link = Доступ.ссылка()
            Привязка.Итог(код = HttpURLConnection.HTTP_OK, ссылка = link, до = Доступ.срокПривязки(), осталось = 3)
        } catch (e: Exception) {
            Log.w("МоиКаналы", "привязка: устройство не завелось — $e")
            Привязка.Итог(0, сообщение = "Нет связи с сервером — устройство не заведено, повтори позже.")
        }
    }
}
