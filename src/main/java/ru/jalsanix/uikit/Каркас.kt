/*
 * Builds a screen frame with a one-line title header, an optional tappable subtitle, a content
 * area and a bottom row of navigation sections. The selected section is not stored here: the
 * caller passes selectedIndex and gets tapped indexes back through the callbacks, then recomposes
 * with the new index. ЭкранКаркас stacks header, content and ПанельРазделов top to bottom in one
 * Column.
 */
package ru.jalsanix.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

/**
 * The caller's content runs inside a BoxScope, so it can use Box alignment within the area between
 * header and navigation bar.
 */
@Composable
fun ЭкранКаркас(
    заголовок: String,
    разделы: List<РазделНавигации>,
    selectedIndex: Int,
    onВыбратьРаздел: (Int) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onSubtitleClick: (() -> Unit)? = null,
    содержимое: @Composable BoxScope.() -> Unit,
) {
    // systemBarsPadding keeps the header and navigation bar clear of the status and navigation
    // bars, and fillMaxSize lets the weighted content box below take whatever height is left.
    Column(modifier = modifier.fillMaxSize().systemBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(Язык.Шапка)
                .padding(horizontal = Язык.Отступ.поля)
                .semantics { contentDescription = "Шапка экрана" },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weight makes the title take the row's spare width, pushing the subtitle action
            // to the end; a long title is cut with an ellipsis rather than squeezing the action
            // out.
            Text(
                text = заголовок,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = Язык.Кегль.заголовок,
                fontWeight = Язык.Вес.имя,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The subtitle action is shown only when both its text and handler are given
            if (subtitle != null && onSubtitleClick != null) {
                // heightIn keeps a minimum touch height for the action even though its text is
                // smaller than that.
                Box(
                    modifier = Modifier.heightIn(min = Язык.Касание)
                        .clickable(role = Role.Button, onClick = onSubtitleClick)
                        .padding(horizontal = Язык.Отступ.внутри),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = subtitle,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = Язык.Кегль.подпись,
                        fontWeight = Язык.Вес.имя,
                        maxLines = 1,
                    )
                }
            }
        }
        // With weight 1f the content box gets all height not used by the fixed-height header and
        // navigation bar.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) { содержимое() }
        ПанельРазделов(разделы, selectedIndex, onВыбратьРаздел)
    }
}

/**
 * Draws one tab per section with equal widths; with three sections each tab gets a third of the
 * row. An index outside the list, such as -1 or 3 for three sections, leaves no tab highlighted.
 */
@Composable
fun ПанельРазделов(
    разделы: List<РазделНавигации>,
    selectedIndex: Int,
    onВыбрать: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().height(Язык.Навигация)
            .background(MaterialTheme.colorScheme.surface)
            .semantics { contentDescription = "Навигация" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        разделы.forEachIndexed { index, section ->
            val selected = index == selectedIndex
            // One color is shared by icon and label, so the selected tab's icon and text change
            // together.
            val color = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant
            Box(
                modifier = Modifier.weight(1f).height(Язык.Навигация)
                    .clickable(role = Role.Tab, onClick = { onВыбрать(index) })
                    .semantics {
                        // The tab's label is announced for the whole tab and the selected flag
                        // tells accessibility services which tab is current.
                        contentDescription = section.подпись
                        this.selected = selected
                    },
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon's description is null because the surrounding tab already carries
                    // the label, so it is not read twice.
                    Icon(
                        imageVector = if (selected) section.значокАктивный else section.значок,
                        contentDescription = null,
                        modifier = Modifier.size(Язык.Иконка),
                        tint = color,
                    )
                    Spacer(Modifier.height(Язык.Отступ.шаг))
                    Text(
                        text = section.подпись,
                        color = color,
                        fontSize = Язык.Кегль.навигация,
                        fontWeight = Язык.Вес.текст,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
