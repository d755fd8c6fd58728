package ru.jalsanix.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Тема приложения: «тёмная», «светлая» или «как в системе».
 * Выбор хранится на устройстве.
 */
object Тема {
    /** "тёмная" / "светлая" / "как в системе". Хранится в State Compose. */
    var выбор by mutableStateOf("тёмная")

    /**
     * Missing or null stored value falls back to "тёмная". Unknown strings are kept as they are,
     * and подпись shows them as "Тёмная".
     */
    fun прочитать(ctx: Context) {
        выбор = ctx.getSharedPreferences("pintsave", Context.MODE_PRIVATE)
            .getString("тема", "тёмная") ?: "тёмная"
    }

    fun поставить(ctx: Context, новая: String) {
        // State changes first so the UI updates at once. apply() writes to disk in the background.
        выбор = новая
        ctx.getSharedPreferences("pintsave", Context.MODE_PRIVATE)
            .edit().putString("тема", новая).apply()
    }

    /** Подпись варианта для показа. */
    fun подпись(вариант: String) = when (вариант) {
        "светлая" -> "Светлая"
        "как в системе" -> "Система"
        else -> "Тёмная"
    }
}
