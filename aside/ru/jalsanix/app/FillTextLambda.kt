package ru.jalsanix.app

// извлечённая лямбда из ПотокГлавной
internal class FillTextLambda(
    private val status: ПотокГлавной,
    private val text: String,
) {
    /**
     * The text is fixed at construction; status.залить decides the result.
     */
    suspend operator fun invoke(): String = status.залить(text)
}
