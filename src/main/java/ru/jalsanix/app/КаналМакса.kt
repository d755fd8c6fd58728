package ru.jalsanix.app

/**
 * Канал для публикации. платформа по умолчанию — "max".
 */
data class КаналМакса(
    val ид: Long,
    val название: String,
    val админ: Boolean,
    val праваИзвестны: Boolean = true,
    val свежесть: Long = 0,
    val платформа: String = "max",
    val добавлен: Long = 0,
    /** Отсутствие прав известно явно. */
    val явноНетПрав: Boolean = false,
    /** Аватар канала; пустая строка — аватара нет. */
    val аватар: String = "",
)
