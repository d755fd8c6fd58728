package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ОпубликованоЭкранTextButtonLabelLambda {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The arrow is part of the label text, so no separate icon is drawn.
        Text(
            "← Назад",
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
