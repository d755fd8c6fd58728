/*
 * Mirrors update broadcasts into Compose state. Every recognised broadcast re-reads the update
 * service's current state rather than the intent's contents, and a completion broadcast also sets
 * the success flag and the error text.
 */
package ru.jalsanix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

/** Принимает трансляции о ходе и завершении обновления. */
class UpdateStateReceiver(
    private val state: MutableState<ОбновлениеСлужба.Companion.Состояние>,
    private val finished: MutableState<Boolean>,
    private val result: MutableState<String>
) : BroadcastReceiver() {

    override fun onReceive(c: Context?, i: Intent?) {
        if (i == null) return
        when (i.action) {
            "ru.jalsanix.app.UPDATE_PROGRESS" ->
                state.value = ОбновлениеСлужба.состояние()
            "ru.jalsanix.app.UPDATE_DONE" -> {
                state.value = ОбновлениеСлужба.состояние()
                val ошибка = i.getStringExtra("ошибка").orEmpty()
                // Success needs both the boolean extra and an empty error string, so a missing
                // flag or any error text yields false.
                finished.value = i.getBooleanExtra("успех", false) && ошибка.isEmpty()
                // Holds the error text, which is empty after a success.
                result.value = ошибка.ifEmpty { "" }
            }
        }
    }
}
