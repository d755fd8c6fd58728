/*
 * Draws two small status widgets: a tinted pill that shows a status word, and a horizontal
 * progress bar. The pill's colour comes from the status through a private lookup. The bar turns a
 * clamped percentage into the width of an inner fill.
 */
package ru.jalsanix.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The when expression must be exhaustive, so adding a constant to СтатусОбъекта stops compilation
 * until it gets a colour here.
 */
private fun цветСтатуса(статус: СтатусОбъекта): Color = when (статус) {
    СтатусОбъекта.Опубликовано -> Color(0xFF42D982)
    СтатусОбъекта.Скачано -> Color(0xFF4C8DFF)
    СтатусОбъекта.ВОчереди -> Color(0xFFFFB454)
    СтатусОбъекта.НеУшло -> Color(0xFFE5484D)
}

@Composable
fun ПлашкаСтатуса(статус: СтатусОбъекта, modifier: Modifier = Modifier) {
    // The background is the status colour at 20% alpha, so the text stays in onSurface to remain
    // readable. The semantics block gives screen readers the status word with a fixed prefix.
    Box(
        modifier = modifier
            .background(
                color = цветСтатуса(статус).copy(alpha = 0.2f),
                shape = RoundedCornerShape(Язык.Радиус.кнопки),
            )
            .padding(horizontal = Язык.Отступ.внутри, vertical = 2.dp)
            .semantics { this.contentDescription = "статус: ${статус.слово}" },
    ) {
        // maxLines = 1 keeps the pill one line tall, even for long words.
        Text(
            text = статус.слово,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = Язык.Кегль.подпись,
            fontWeight = Язык.Вес.текст,
            maxLines = 1,
        )
    }
}

/** A simple bar showing a 0..100 percentage. */
@Composable
fun ПолосаПрогресса(
    progressPercent: Int,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    height: Dp = Язык.Полоса,
) {
    // Out-of-range input is clamped before dividing, so 150 gives 1.0, -5 gives 0.0, and 42 gives
    // 0.42.
    val fraction = (progressPercent.coerceIn(0, 100)) / 100f
    // The 999.dp corner radius is larger than any normal bar height, which gives fully rounded
    // ends.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(999.dp),
            ),
    ) {
        // The fill takes the given fraction of the track's width, so 0% has zero width and draws
        // nothing.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .height(height)
                .background(
                    color = color,
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(999.dp),
                ),
        )
    }
}
