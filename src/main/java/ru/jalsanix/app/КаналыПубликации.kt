package ru.jalsanix.app

import android.content.Context

/**
 * Переключатели каналов — здесь только хранение.
 * Канал Макс включён по умолчанию.
 */
object КаналыПубликации {

    private const val PREFS = "kan491"
    private const val MAX_KEY = "канал_макс"

    fun макс(ctx: Context): Boolean {
        // True until something has been stored, so Max starts enabled.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(MAX_KEY, true)
    }

    fun поставитьМакс(ctx: Context, вкл: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(MAX_KEY, вкл).apply()
    }

    /**
     * Подключён ли Телеграм — по наличию сохранённого chat_id.
     */
    fun телеграмПодключён(ctx: Context): Boolean {
        // Reads a different preferences file. Any stored chat_id, even an empty one, counts as
        // connected.
        return ctx.getSharedPreferences("pintsave", Context.MODE_PRIVATE)
            .getString("tg_chat_id", null) != null
    }
}
