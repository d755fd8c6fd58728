package ru.jalsanix.app

import kotlin.jvm.internal.Ref

/**
 * Отменить все записи.
 *
 * Ошибки о пропавших записях только считаются; из прочих запоминается первая.
 */
internal class CancelMissingUploadsAction(
    private val записи: ArrayList<String>,
    private val пропало: Ref.IntRef,
    private val первая: Ref.ObjectRef<java.lang.Exception>
) {

    suspend operator fun invoke() {
        for (запись in записи) {
            // One failing entry does not stop the loop; every entry is still tried.
            try {
                ru.jalsanix.app.Uploader.cancel(запись)
            } catch (e: Exception) {
                // Only the first 200 characters are checked, and a null message counts as empty;
                // later errors are dropped once первая is set.
                if (ru.jalsanix.app.ОтменаПлана.записьПропала((e.message ?: "").take(200))) пропало.element++
                else if (первая.element == null) первая.element = e
            }
        }
    }
}
