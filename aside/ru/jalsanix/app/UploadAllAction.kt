package ru.jalsanix.app

/**
 * Залить сразу во все выбранные цели.
 */
internal class UploadAllAction(
    private val postTask: ПотокГлавной,
    private val текст: String,
    private val поВремени: Long,
    private val цели: List<ru.jalsanix.app.ПубликацияВКаналы.Цель>
) {

    suspend operator fun invoke(): String {
        // All targets go in one call; any exception reaches the caller unhandled.
        return postTask.залить(текст, поВремени, цели)
    }
}
