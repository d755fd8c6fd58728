package ru.jalsanix.app

/**
 * Снять миниатюру с нового ролика и положить в файл миниатюры.
 *
 * @return путь файла миниатюры или пустая строка, когда снятие не вышло.
 */
internal class SaveThumbnailAction(
    private val postTask: ПотокГлавной,
    private val новыйUri: String
) {

    suspend operator fun invoke(): String {
        // Failure gives an empty string, not null; the path is used only when сохранитьМиниатюру
        // returns true.
        return if (ru.jalsanix.app.КадрВидео.сохранитьМиниатюру(
                postTask.ctx, новыйUri, postTask.файлМиниатюры)
        ) postTask.файлМиниатюры.absolutePath else ""
    }
}
