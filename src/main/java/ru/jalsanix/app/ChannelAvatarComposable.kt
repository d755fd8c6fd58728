package ru.jalsanix.app

import androidx.compose.runtime.Composable

/**
 * Only callable during composition; forwards channel unchanged to АватарКанала.
 */
@Composable
fun ChannelAvatarComposable(channel: КаналМакса) = АватарКанала(channel)
