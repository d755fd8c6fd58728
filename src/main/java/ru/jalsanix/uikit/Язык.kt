/*
 * Holds the shared design tokens (spacing, corner radii, component heights, type sizes, font
 * weights and limits) that components such as Шторка read in place of literal values.
 */
package ru.jalsanix.uikit

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("UndocumentedPublicProperty", "MagicNumber")
object Язык {
    /**
     * The spacing scale runs 4, 8, 16 and 24dp, and Шторка uses поля for its side padding and
     * между for its bottom padding.
     */
    object Отступ {
        val шаг: Dp = 4.dp
        val внутри: Dp = 8.dp
        val поля: Dp = 16.dp
        val между: Dp = 24.dp
    }

    object Радиус {
        val карточки: Dp = 16.dp
        val кнопки: Dp = 12.dp
        val шторки: Dp = 24.dp
    }

    val Шапка: Dp = 56.dp
    val Навигация: Dp = 76.dp
    val Иконка: Dp = 24.dp
    val Кнопка: Dp = 44.dp
    val Касание: Dp = 48.dp
    val Поле: Dp = 48.dp
    val Полоса: Dp = 5.dp
    val СтрокаМин: Dp = 72.dp

    /**
     * Sizes are in sp, so they follow the user's font scale setting.
     */
    object Кегль {
        val текст: TextUnit = 14.sp
        val подпись: TextUnit = 13.sp
        val навигация: TextUnit = 11.sp
        val секция: TextUnit = 16.sp
        val заголовок: TextUnit = 20.sp
    }

    object Вес {
        val текст: FontWeight = FontWeight.Normal
        val имя: FontWeight = FontWeight.Medium
    }

    const val ПодписьМаксимум: Int = 18

    const val Штрих: Float = 2f
}
