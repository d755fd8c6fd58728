/*
 * Shows a save button that passes the edited черновик text to п.ручнойТекст and then clears the
 * правлю flag.
 */
package ru.jalsanix.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PostEditLambda(
    private val п: ПотокГлавной,
    private val черновик: MutableState<String>,
    private val правлю: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // черновик.value is read when the button is clicked, not during composition, so the text
        // saved is the text as it stands at that moment.
        TextButton(onClick = remember(п, черновик, правлю) {
            { п.ручнойТекст(черновик.value); правлю.value = false }
        }) { Text("Сохранить") }
    }
}
