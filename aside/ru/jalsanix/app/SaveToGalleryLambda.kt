package ru.jalsanix.app

// извлечённая лямбда из ПотокГлавной
internal class SaveToGalleryLambda(
    private val status: ПотокГлавной,
    private val copyName: String,
) {
    /**
     * status.uri is read when this runs; copyName is fixed at construction.
     */
    suspend operator fun invoke(): String = Хранилище.вГалерею(status.ctx, status.uri, copyName)
}
