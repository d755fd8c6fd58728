package ru.jalsanix.app

/**
 * Спросить итог по id очереди.
 */
internal class QueueQueryAction(private val postTask: ПотокГлавной) {

    suspend operator fun invoke(): ru.jalsanix.app.Подтверждение.Итог {
        // Reads очередьId from the task at call time, not at construction.
        return ru.jalsanix.app.Подтверждение.спросить(postTask.очередьId)
    }
}
