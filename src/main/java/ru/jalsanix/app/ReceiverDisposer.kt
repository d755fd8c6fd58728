/*
 * Undoes a DisposableEffect setup: it removes the lifecycle observer and then unregisters the
 * broadcast receiver.
 */
package ru.jalsanix.app

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ReceiverDisposer(
    private val жизнь: LifecycleOwner,
    private val наблюдатель: LifecycleEventObserver,
    private val scope: DisposableEffectScope,
    private val ctx: Context,
    private val приёмник: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        жизнь.lifecycle.removeObserver(наблюдатель)
        // unregisterReceiver throws if the receiver is not registered, so the exception is caught
        // and disposal still completes.
        runCatching { ctx.unregisterReceiver(приёмник) }
    }
}
