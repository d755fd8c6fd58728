package ru.jalsanix.app

/**
 * Стереть всё и вернуть итог стирания.
 */
internal class ClearAllAction(private val postTask: ПотокГлавной) {

    /**
     * Exceptions from стеретьВсё are not caught here and reach the caller.
     */
    suspend operator fun invoke(): ru.jalsanix.app.ПотокГлавной.ИтогСтирания {
        return postTask.стеретьВсё()
    }
}
