package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow

/**
 * Same content as actionLambda7 and actionLambda10.
 */
internal val textLambda1: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_xmark), contentDescription = "Назад", tint = MaterialTheme.colorScheme.onSurface)
}
/**
 * There is no softWrap = false here, but maxLines = 1 still limits the label to one ellipsized
 * line.
 */
internal val textLambda2: @Composable RowScope.() -> Unit = {
    Text("Подключить заново", style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
internal val textLambda3: @Composable RowScope.() -> Unit = {
    Text("Отправить журнал", style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
