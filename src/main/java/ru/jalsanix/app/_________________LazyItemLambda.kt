package ru.jalsanix.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ОпубликованоЭкранLazyItemLambda {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Fixed text with no data behind it. The 8.dp top padding sets it apart from the content
        // above, and labelSmall with onSurfaceVariant marks it as secondary.
        Text(
            "Записи ведутся с этой версии: то, что вышло раньше, восстановить нечем — ссылки на посты тогда не сохранялись.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
