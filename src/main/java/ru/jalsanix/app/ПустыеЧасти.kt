/*
 * Holds two shared empty composable lambdas, one for row slots and one for lazy list items, which
 * draw nothing.
 */
package ru.jalsanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val пустоВРяду: @Composable RowScope.() -> Unit = { }

internal val пустойЭлемент: @Composable LazyItemScope.() -> Unit = { }
