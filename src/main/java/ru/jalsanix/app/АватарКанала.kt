/*
 * Draws a round channel avatar: a circular box of the given size, 40 dp by default, shows the
 * image from the channel's avatar link, or a letter derived from the channel name when that link
 * is blank.
 */
package ru.jalsanix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Аватарка. Грузится через Coil, а если ссылки нет — видна первая буква
 * названия на нейтральном фоне.
 */
@Composable
fun АватарКанала(канал: КаналМакса, size: Dp = 40.dp) {
    // Clip comes before background, so the surfaceVariant fill is also cut to a circle and the
    // fallback letter sits on a round disc.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // A link made only of spaces counts as missing, so the letter is shown and no load is
        // started.
        if (канал.аватар.isNotBlank()) {
            // Crop with fillMaxSize fills the whole circle and cuts off any overflow instead of
            // leaving empty bands.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(канал.аватар)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // The letter's size follows the theme's titleMedium, not the avatar size.
            Text(
                КаналыЯдро.буква(канал.название),
                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
