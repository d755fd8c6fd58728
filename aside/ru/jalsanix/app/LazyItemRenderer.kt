/*
 * Renders the lazy-list entry at an index, forwarding the selection callback to it.
 */
package ru.jalsanix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class LazyItemRenderer(
    private val items: List<Any?>,
    private val onSelect: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException when the item at this index is of another type.
        val clip = items[index] as ПотокГлавной
        СтрокаРолика(clip, onSelect)
    }
}
