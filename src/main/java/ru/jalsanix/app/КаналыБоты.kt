package ru.jalsanix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

/**
 * Боты публикации в MAX и Telegram: имена, ссылки и открытие в мессенджере.
 */
object КаналыБоты {
    const val БОТ_МАКС = "id000000000000_bot"
    const val БОТ_ТЕЛЕГРАМ = "example_channels_bot"
    /**
     * Any value other than exactly "telegram", including an empty or unknown one, is treated as
     * MAX.
     */
    fun имяБота(платформа: String) = if (платформа == "telegram") БОТ_ТЕЛЕГРАМ else БОТ_МАКС
    fun ссылка(платформа: String) =
        if (платформа == "telegram") "https://t.me/$БОТ_ТЕЛЕГРАМ" else "https://max.ru/$БОТ_МАКС"
    /** Подпись бота для показа пользователю. */
    fun подписьБота(платформа: String) =
        if (платформа == "telegram") "бот @$БОТ_ТЕЛЕГРАМ" else "бот $БОТ_МАКС"

    /** Подсказка, как подключить канал. */
    const val ПОДСКАЗКА = "Добавь бота в канал и дай право публикации — канал появится здесь сам"

    /**
     * Открыть бота в мессенджере. true — активность запущена,
     * false — не открылась (тогда показывается тост с именем бота).
     */
    @JvmStatic
    fun открыть(ctx: Context, платформа: String): Boolean {
        val url = ссылка(платформа)
        Log.i("МоиКаналы", "каналы: открываю бота ${имяБота(платформа)} — $url")
        // NEW_TASK lets the activity start from a non-Activity context.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            ctx.startActivity(i)
            true
        } catch (e: Exception) {
            Log.w("МоиКаналы", "каналы: бот не открылся — $e")
            Toast.makeText(
                ctx,
                "Мессенджер не открылся — зайди в него сам и найди бота ${имяБота(платформа)}",
                Toast.LENGTH_LONG,
            ).show()
            false
        }
    }
}
