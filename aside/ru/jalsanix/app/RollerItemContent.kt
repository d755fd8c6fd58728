package ru.jalsanix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Содержимое элемента ленты по индексу: строка ролика. */
class RollerItemContent(
    private val items: List<ПотокГлавной>,
    private val onSelect: () -> Unit
) {
    /**
     * The index must lie in 0 until items.size, otherwise the lookup throws.
     */
    @Composable fun invoke(scope: LazyItemScope, i: Int) { СтрокаРолика(items[i], onSelect) }
}
