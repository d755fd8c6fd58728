package ru.jalsanix.app

// извлечённая лямбда из ПотокГлавной
internal class AskQueueLambda(
    private val status: ПотокГлавной,
) {
    /**
     * status.очередьId is read when this runs, so later changes are seen.
     */
    suspend operator fun invoke(): Подтверждение.Итог = Подтверждение.спросить(status.очередьId)
}
