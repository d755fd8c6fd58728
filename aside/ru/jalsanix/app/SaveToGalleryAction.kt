package ru.jalsanix.app

/**
 * Скопировать видео в галерею под именем копии.
 */
internal class SaveToGalleryAction(
    private val postTask: ПотокГлавной,
    private val имяКопии: String
) {

    /**
     * Exceptions from вГалерею are not caught here and reach the caller.
     */
    suspend operator fun invoke(): String {
        return ru.jalsanix.app.Хранилище.вГалерею(postTask.ctx, postTask.uri, имяКопии)
    }
}
