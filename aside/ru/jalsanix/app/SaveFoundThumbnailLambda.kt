package ru.jalsanix.app

// извлечённая лямбда из ПотокГлавной
internal class SaveFoundThumbnailLambda(
    private val status: ПотокГлавной,
    private val found: String,
) {
    suspend operator fun invoke(): String =
        if (КадрВидео.сохранитьМиниатюру(status.ctx, found, status.файлМиниатюры))
            status.файлМиниатюры.absolutePath else ""
}
