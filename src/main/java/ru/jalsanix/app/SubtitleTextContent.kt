/*
 * Draws the caption of a description tone as small label text for use as button content.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Содержимое кнопки: подпись тона описания. */
internal class SubtitleTextContent(
    private val tone: Описание.Тон
) {
    /**
     * Declared on RowScope, so it can only be called inside a row's content block.
     */
    @Composable
    fun RowScope.invoke() {
        Text(
            text = tone.подпись,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
