/*
 * Declares three button kinds as plain enum constants, with no behaviour attached.
 */
package ru.jalsanix.uikit

/**
 * Вид кнопки.
 */
enum class ВидКнопки {
    Главная,

    Обычная,

    Опасная,
}
