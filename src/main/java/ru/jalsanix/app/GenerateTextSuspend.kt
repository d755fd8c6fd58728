package ru.jalsanix.app

/**
 * Сгенерировать текст по подсказке с учётом прежних вариантов.
 */
internal class GenerateTextSuspend(
    private val подсказка: String,
    private val прежние: List<String>
) {

    /**
     * Passes the earlier variants along with the prompt in a single call.
     */
    suspend operator fun invoke(): String {
        return ru.jalsanix.app.Описание.сгенерировать(подсказка, прежние)
    }
}
