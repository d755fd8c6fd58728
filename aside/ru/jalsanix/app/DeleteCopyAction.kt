/*
 * Runs Хранилище.удалить, then КадрВидео.забыть, on postTask's uri, and logs any exception instead
 * of rethrowing it.
 */
package ru.jalsanix.app

import android.util.Log

/**
 * Удалить приватную копию видео и забыть её кадр.
 */
internal class DeleteCopyAction(private val postTask: ПотокГлавной) {

    suspend operator fun invoke(): Any {
        // Yields забыть's result on success, or the Int returned by Log.w after a failure.
        return try {
            ru.jalsanix.app.Хранилище.удалить(postTask.ctx, postTask.uri)
            // Skipped when удалить throws.
            ru.jalsanix.app.КадрВидео.забыть(postTask.uri)
        } catch (e: Exception) {
            Log.w("МоиКаналы", "приватная копия не удалилась: $e")
        }
    }
}
