/*
 * Reads the installer status code from the broadcast intent and branches on it: a pending user
 * action starts the confirmation activity carried inside the intent, success is logged at info
 * level, and every other code is logged as a warning with the installer's message.
 */
package ru.jalsanix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Принимает результат установки обновления: при «нужно подтверждение» открывает
 * системный экран, при успехе и ошибке пишет в лог.
 */
class УстановщикПриёмник : BroadcastReceiver() {
    override fun onReceive(ctx: Context, намерение: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it lands in the warning branch.
        val код = намерение.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (код) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val screen = намерение.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (screen != null) {
                    // Starting an activity from a receiver's context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Ошибку запуска экрана проглатываем, чтобы не уронить приёмник.
                    try { ctx.startActivity(screen) } catch (_: Throwable) {}
                }
            }
            PackageInstaller.STATUS_SUCCESS ->
                Log.i("МоиКаналы", "обновление установлено системным установщиком")
            else -> {
                val причина = намерение.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // A null message is logged as empty text.
                Log.w("МоиКаналы", "установка не прошла: код $код, причина: ${причина ?: ""}")
            }
        }
    }
}
