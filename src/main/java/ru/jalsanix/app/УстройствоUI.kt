package ru.jalsanix.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

/**
 * Действия со ссылкой подтверждения устройства: открыть во внешнем приложении
 * или скопировать в буфер обмена.
 */
object УстройствоUI {

    /** Открывает ссылку; false — если ссылки нет или открыть не удалось. */
    fun открыть(ctx: Context, ссылка: String): Boolean {
        // A blank link shows a hint and launches nothing.
        if (ссылка.isBlank()) {
            Toast.makeText(ctx, "Ссылка ещё не получена — проверь связь и попробуй снова.", Toast.LENGTH_LONG).show()
            return false
        }
        Log.i("МоиКаналы", "подтверждение устройства: открываю ссылку")
        return try {
            // ctx may not be an Activity, so NEW_TASK is needed for startActivity.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ссылка)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            Log.w("МоиКаналы", "Telegram не открылся: $e")
            Toast.makeText(ctx, "Не удалось открыть Telegram. Скопируй ссылку и открой вручную.", Toast.LENGTH_LONG).show()
            false
        }
    }

    /** Кладёт ссылку в буфер обмена; false — если ссылки нет или буфер недоступен. */
    fun скопировать(ctx: Context, ссылка: String): Boolean {
        if (ссылка.isBlank()) {
            Toast.makeText(ctx, "Ссылка ещё не получена — проверь связь и попробуй снова.", Toast.LENGTH_LONG).show()
            return false
        }
        // If the clipboard service is unavailable, this returns false with no toast.
        val manager = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager) ?: return false
        manager.setPrimaryClip(ClipData.newPlainText("Подтверждение устройства", ссылка))
        Log.i("МоиКаналы", "подтверждение устройства: ссылка скопирована")
        Toast.makeText(ctx, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
        return true
    }
}
