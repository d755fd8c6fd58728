/*
 * Deletes the private copy stored for status.uri via Хранилище, then removes that URI from
 * КадрВидео.
 */
package ru.jalsanix.app

import android.util.Log

// извлечённая лямбда из ПотокГлавной
internal class DeleteUriLambda(
    private val status: ПотокГлавной,
) {
    suspend operator fun invoke() = try {
        Хранилище.удалить(status.ctx, status.uri)
        КадрВидео.забыть(status.uri)
    } catch (e: Exception) {
        // Any Exception, including one thrown before КадрВидео.забыть runs, is only logged and
        // never reaches the caller.
        Log.w("МоиКаналы", "приватная копия не удалилась: $e")
    }
}
