/*
 * Holds three ready-made composable pieces as object fields, so each lambda is built once and
 * shared by every caller. None of them takes parameters or keeps state.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow

object ЧастиНастроек {
    /**
     * The string "Назад" is the icon's content description for accessibility services. The tint
     * follows the theme's onSurface colour.
     */
    internal val значокНазад: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_xmark), "Назад", tint = MaterialTheme.colorScheme.onSurface)
    }

    internal val переключательТелеграма: @Composable () -> Unit = {
        // shown switched off and disabled; toggling does nothing
        Switch(
            checked = false,
            onCheckedChange = {},
            modifier = Modifier.semantics {
                // Both texts are fixed, so screen readers always hear this label and the
                // "выключена" state, which matches checked = false.
                contentDescription = "Публикация в Telegram"
                stateDescription = "выключена"
            },
            enabled = false,
        )
    }

    /**
     * The RowScope receiver restricts it to row content slots. maxLines = 1 with Ellipsis cuts a
     * too-long label short on one line.
     */
    internal val подписьПодключитьЗаново: @Composable RowScope.() -> Unit = {
        Text(
            "Подключить заново",
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
