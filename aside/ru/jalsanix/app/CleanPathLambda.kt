package ru.jalsanix.app

// извлечённая лямбда из ПотокГлавной
internal class CleanPathLambda(
    private val status: ПотокГлавной,
    private val source: String,
) {
    /**
     * Returns whatever ЧисткаЗнака gives, without checking for an empty result here.
     */
    suspend operator fun invoke(): String = ЧисткаЗнака.очищенныйРядом(status.ctx, source)
}
