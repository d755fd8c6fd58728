/*
 * Holds three fixed ARGB colours as Compose Color values in a singleton object.
 */
package ru.jalsanix.app

import androidx.compose.ui.graphics.Color

/** Именованные цвета приложения. */
object ПлоскиеЦвета {
    val трек = Color(0xFF1B2A40)
    val успех = Color(0xFF42D982)
    val предупреждение = Color(0xFFFFB454)
}
