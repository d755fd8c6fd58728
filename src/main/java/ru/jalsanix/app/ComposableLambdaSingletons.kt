package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Created once at file level, so every caller shares this empty instance.
 */
internal val lambda1: @Composable RowScope.() -> Unit = { }

internal val lambda2: @Composable LazyItemScope.() -> Unit = { }

internal val lambda3: @Composable RowScope.() -> Unit = { }
