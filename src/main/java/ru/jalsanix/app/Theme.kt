/*
 * Sets up the app's Material 3 look: a dark and a light color scheme, named corner shapes, a shape
 * scale built from them, and a typography with smaller label sizes. PintSaveTheme picks one scheme
 * from the string in Тема.выбор and hands it to MaterialTheme, together with the shapes and
 * typography. Everything composed inside then reads these values through MaterialTheme. depthCard
 * and PintSaveBackground read the current scheme, so they show these palettes only when called
 * within PintSaveTheme's content.
 */
package ru.jalsanix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Тёмная палитра. */
private val PintSaveТёмные = darkColorScheme(
    primary              = Color(0xFF4C8DFF),
    onPrimary            = Color(0xFF0B1220),
    primaryContainer     = Color(0xFF142237),
    onPrimaryContainer   = Color(0xFFF2F6FF),
    secondary            = Color(0xFF29B6F6),
    onSecondary          = Color(0xFF0B1220),
    secondaryContainer   = Color(0xFF142237),
    onSecondaryContainer = Color(0xFFF2F6FF),
    tertiary             = Color(0xFF29B6F6),
    onTertiary           = Color(0xFF0B1220),
    background           = Color(0xFF0B1220),
    onBackground         = Color(0xFFF2F6FF),
    surface              = Color(0xFF101A29),
    onSurface            = Color(0xFFF2F6FF),
    surfaceVariant       = Color(0xFF142237),
    onSurfaceVariant     = Color(0xFF91A1B7),
    error                = Color(0xFFFFB8C0),
    onError              = Color(0xFF2A171E),
    errorContainer       = Color(0xFF2A171E),
    onErrorContainer     = Color(0xFFFFB8C0),
    outline              = Color(0xFF223149),
    outlineVariant       = Color(0xFF314765),
    surfaceContainer        = Color(0xFF142237),
    surfaceContainerHigh    = Color(0xFF142237),
    surfaceContainerHighest = Color(0xFF142237)
)

/** Светлая палитра. */
private val PintSaveСветлые = lightColorScheme(
    primary              = Color(0xFF2563EB),
    onPrimary            = Color.White,
    primaryContainer     = Color(0xFFDBE6FF),
    onPrimaryContainer   = Color(0xFF10245B),
    secondary            = Color(0xFF3B82F6),
    background           = Color(0xFFF2F4F9),
    onBackground         = Color(0xFF14161C),
    surface              = Color(0xFFFFFFFF),
    onSurface            = Color(0xFF14161C),
    surfaceVariant       = Color(0xFFE6EAF2),
    onSurfaceVariant     = Color(0xFF5A6172),
    outline              = Color(0xFFB4BBC8),
    surfaceContainer        = Color(0xFFE9EDF5),
    surfaceContainerHigh    = Color(0xFFE2E7F1),
    surfaceContainerHighest = Color(0xFFDCE2EE)
)

/**
 * Corner radii used by the shape scale below and usable directly by callers; CardShape also shapes
 * the depthCard border.
 */
val CardShape     = RoundedCornerShape(16.dp)
val ControlShape  = RoundedCornerShape(14.dp)
val SheetShape    = RoundedCornerShape(22.dp)
val SmallShape    = RoundedCornerShape(8.dp)
val GlyphShape    = RoundedCornerShape(11.dp)
/**
 * A 999.dp radius is larger than half the height of ordinary controls. Compose clamps each corner
 * to half the smaller side, so the ends become full semicircles and the result is a pill shape.
 */
val CapsuleShape  = RoundedCornerShape(999.dp)

/**
 * Объёмная карточка: тонкая кромка цвета `outline` по форме [CardShape].
 */
@Composable
fun Modifier.depthCard(): Modifier =
    border(1.dp, MaterialTheme.colorScheme.outline, CardShape)

/**
 * Maps the Material size steps onto the radii above: extraSmall and small get 14.dp, medium gets
 * 16.dp, and large and extraLarge get 22.dp. Components that take their shape from the theme
 * therefore match the named shapes.
 */
private val PintSaveShapes = Shapes(
    extraSmall = ControlShape, small = ControlShape,
    medium = CardShape, large = SheetShape, extraLarge = SheetShape
)

/**
 * Основа типографики: `Typography()` с параметрами по умолчанию.
 */
private val ОсноваТипографики = Typography()

/**
 * Типографика M3 с уменьшенными мелкими ступенями; основная шкала остаётся
 * по умолчанию.
 */
private val PintSaveТипографика = ОсноваТипографики.copy(
    labelLarge = ОсноваТипографики.labelLarge.copy(fontSize = 12.sp),
    labelMedium = ОсноваТипографики.labelMedium.copy(fontSize = 11.sp),
    labelSmall = ОсноваТипографики.labelSmall.copy(fontSize = 11.sp)
)

/**
 * Фон на весь экран: задаёт и цвет фона, и цвет контента из текущей схемы.
 */
@Composable
fun PintSaveBackground(content: @Composable BoxScope.() -> Unit) {
    // Reads the scheme from the nearest MaterialTheme, so the colors follow whichever palette
    // PintSaveTheme chose.
    val p = MaterialTheme.colorScheme
    // Providing onBackground as LocalContentColor makes Material text and icons inside default to
    // a color meant for this background. Without it they would inherit any outer content color.
    CompositionLocalProvider(LocalContentColor provides p.onBackground) {
        // The Box fills all available space and paints the background behind the content, which is
        // laid out in BoxScope.
        Box(Modifier.fillMaxSize().background(p.background), content = content)
    }
}

/**
 * Picks dark mode from the string in Тема.выбор. The exact value "как в системе" follows the
 * system setting, and "светлая" forces light. Any other value, including an unexpected spelling,
 * gives the dark scheme.
 */
@Composable
fun PintSaveTheme(content: @Composable () -> Unit) {
    val dark = when (Тема.выбор) {
        "как в системе" -> isSystemInDarkTheme()
        "светлая"  -> false
        else       -> true      // всё остальное — тёмная
    }
    // Shapes and typography are the same in both modes; only the color scheme switches.
    MaterialTheme(
        colorScheme = if (dark) PintSaveТёмные else PintSaveСветлые,
        shapes      = PintSaveShapes,
        typography  = PintSaveТипографика,
        content     = content
    )
}
