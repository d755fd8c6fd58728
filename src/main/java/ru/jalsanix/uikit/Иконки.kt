/*
 * Gives local names to the Material icon vectors, so screens pick icons from Иконки rather than
 * from the icon library directly. Four icons come as outlined and filled pairs, such as Сейчас and
 * СейчасЗалитая; the other four have only one style.
 */
package ru.jalsanix.uikit

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

object Иконки {
    val Сейчас: ImageVector = Icons.Outlined.Schedule
    val СейчасЗалитая: ImageVector = Icons.Filled.Schedule
    val Сделано: ImageVector = Icons.Outlined.Check
    val СделаноЗалитая: ImageVector = Icons.Filled.Check
    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts, while the plain Outlined and
     * Filled ones keep their direction.
     */
    val Каналы: ImageVector = Icons.AutoMirrored.Outlined.List
    val КаналыЗалитые: ImageVector = Icons.AutoMirrored.Filled.List
    /**
     * Добавить exists only in its filled form, with no outlined partner.
     */
    val Добавить: ImageVector = Icons.Filled.Add
    val Настройки: ImageVector = Icons.Outlined.Settings
    val НастройкиЗалитые: ImageVector = Icons.Filled.Settings
    val Скачать: ImageVector = Icons.Outlined.Download
    val Повторить: ImageVector = Icons.Outlined.Refresh
    val Опубликовать: ImageVector = Icons.AutoMirrored.Outlined.Send
}
