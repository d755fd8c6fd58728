package ru.jalsanix.app

/** Ищет очищенную копию рядом с исходным файлом. */
internal class CleanedNameLambda(private val t: ПотокГлавной, private val исходный: String) {
    /**
     * Returns whatever ЧисткаЗнака.очищенныйРядом finds for the given source path.
     */
    operator fun invoke(): String = ЧисткаЗнака.очищенныйРядом(t.ctx, исходный)
}
