/*
 * Suspends while Описание.сгенерировать builds a string from status.подсказка() and the previous
 * suggestions.
 */
package ru.jalsanix.app

// извлечённая лямбда из ПотокГлавной
internal class GenerateSuggestionsLambda(
    private val status: ПотокГлавной,
    private val previous: List<String>,
) {
    suspend operator fun invoke(): String = Описание.сгенерировать(status.подсказка(), previous)
}
