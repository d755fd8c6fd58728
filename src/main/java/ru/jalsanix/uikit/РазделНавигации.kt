/*
 * Pairs a navigation section's label with its normal and active icons.
 */
package ru.jalsanix.uikit

import androidx.compose.ui.graphics.vector.ImageVector

data class РазделНавигации(val подпись: String, val значок: ImageVector, val значокАктивный: ImageVector)
