/*
 * Builds two Compose pieces for object lists: a row showing a name, a status line, an optional
 * note and progress bar, with optional leading and trailing areas, plus a bordered card column
 * that holds any content. Sizes, spacing, fonts and radii come from Язык, and colours come from
 * the current MaterialTheme. Neither function calls the other, though a row can go inside the
 * card's content lambda.
 */
package ru.jalsanix.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Строка объекта.
 */
@Composable
fun СтрокаОбъекта(
    имя: String,
    состояние: String,
    modifier: Modifier = Modifier,
    note: String = "",
    status: СтатусОбъекта? = null,
    progress: Int = -1,
    icon: ImageVector? = null,
    leading: (@Composable (() -> Unit))? = null,
    trailing: (@Composable (() -> Unit))? = null,
    onClick: (() -> Unit)? = null,
) {
    // Padding is applied after clickable, so the click area and ripple also cover the vertical
    // padding. A row with a null onClick gets no clickable modifier at all and does not react to
    // clicks.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Язык.СтрокаМин)
            .semantics {
                // This description is the same fixed text for every row, whatever имя holds, and
                // the card below sets the same text.
                this.contentDescription = "Строка объекта"
            }
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(vertical = Язык.Отступ.внутри),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Иконка или leading-слот
        if (leading != null || icon != null) {
            // The 40 dp square appears when either slot or icon is given. If both are set, leading
            // is shown and icon is ignored.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(Язык.Радиус.кнопки))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                if (leading != null) {
                    leading()
                } else {
                    // Here icon!! cannot fail, because the outer check holds and leading is null
                    // in this branch. A null contentDescription keeps the icon out of
                    // accessibility announcements.
                    Icon(
                        imageVector = icon!!,
                        contentDescription = null,
                        modifier = Modifier.size(Язык.Иконка),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // The gap is the inner spacing plus 4 dp. For example, an inner spacing of 8 dp gives
            // a 12 dp gap.
            Spacer(modifier = Modifier.width(Язык.Отступ.внутри + 4.dp))
        }

        // Основная информация: название, состояние, заметка
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weighted column takes only the width left after the leading and trailing parts.
            // Long names are cut to one line with an ellipsis instead of pushing the trailing slot
            // out.
            Text(
                text = имя,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = Язык.Кегль.секция,
                fontWeight = Язык.Вес.имя,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Spacer(modifier = Modifier.height(2.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Плашка статуса (если задан)
                if (status != null) {
                    // The spacer after the pill exists only with the pill, so the state text
                    // starts flush when status is null.
                    ПлашкаСтатуса(status)
                    Spacer(modifier = Modifier.width(Язык.Отступ.внутри - 2.dp))
                }
                Text(
                    text = состояние,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = Язык.Кегль.подпись,
                    fontWeight = Язык.Вес.текст,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // Заметка
            if (note.isNotBlank()) {
                // A blank note, whether empty or whitespace only, skips both this spacer and the
                // text, so the row does not grow.
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = note,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = Язык.Кегль.подпись,
                    fontWeight = Язык.Вес.текст,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // Прогресс (если >= 0)
            if (progress >= 0) {
                // Any negative progress, including the default -1, hides the bar. A value of 0
                // still shows one, and the value is passed to ПолосаПрогресса unchanged.
                Spacer(modifier = Modifier.height(Язык.Отступ.внутри - 2.dp))
                ПолосаПрогресса(progress)
            }
        }

        // Trailing-слот (действие справа)
        if (trailing != null) {
            // The trailing content comes after the weighted column and keeps its natural width.
            Spacer(modifier = Modifier.width(Язык.Отступ.внутри))
            trailing()
        }
    }
}

/**
 * Карточка строки.
 * Контейнер с border 1 dp из outline.
 */
@Composable
fun КарточкаСтроки(
    modifier: Modifier = Modifier,
    содержимое: @Composable ColumnScope.() -> Unit,
) {
    // Background and border share one shape, so the fill and the 1 dp outline follow the same
    // corners.
    val shape = RoundedCornerShape(Язык.Радиус.карточки)
    // The 10 dp padding comes after background and border, so content sits inside the outline.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Язык.СтрокаМин)
            .background(MaterialTheme.colorScheme.surface, shape)
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline,
                shape = shape,
            )
            .semantics {
                this.contentDescription = "Строка объекта"
            }
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Content runs in ColumnScope, so its children stack from the top-left.
        содержимое()
    }
}
