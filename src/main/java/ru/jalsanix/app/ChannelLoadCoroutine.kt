/*
 * Wraps a suspending channel load in a callable object bound to a context.
 */
package ru.jalsanix.app

import android.content.Context

class ChannelLoadCoroutine(private val ctx: Context) {
    /**
     * Operator invoke lets callers write instance() inside a coroutine.
     */
    suspend operator fun invoke(): КаналыМакса.Ответ = КаналыМакса.загрузить(ctx)
}
