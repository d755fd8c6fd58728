/*
 * Shows a Material 3 modal bottom sheet with a title above caller-supplied content, taking its
 * corner radius, padding and type styling from the Язык token object. The caller controls
 * visibility: the sheet is composed only while видимый is true, and a dismiss gesture is reported
 * through onЗакрыть.
 */
package ru.jalsanix.uikit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Шторка(
    видимый: Boolean,
    onЗакрыть: () -> Unit,
    заголовок: String,
    содержание: @Composable ColumnScope.() -> Unit
) {
    // Returning early removes the sheet from composition, which also discards its remembered sheet
    // state.
    if (!видимый) return
    // skipPartiallyExpanded = true opens the sheet straight to full expansion instead of stopping
    // at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onЗакрыть,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = Язык.Радиус.шторки,
            topEnd = Язык.Радиус.шторки
        ),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = Язык.Отступ.поля,
                    end = Язык.Отступ.поля,
                    bottom = Язык.Отступ.между
                )
        ) {
            Text(
                text = заголовок,
                fontSize = Язык.Кегль.секция,
                fontWeight = Язык.Вес.имя,
                color = MaterialTheme.colorScheme.onSurface
            )
            // The gap under the title is Отступ.внутри plus 4dp, which is 12dp with the current
            // tokens.
            Spacer(modifier = Modifier.height(Язык.Отступ.внутри + 4.dp))
            содержание()
        }
    }
}
