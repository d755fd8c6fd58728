/*
 * Button composable that, on click, passes черновик's value to publication.ручнойТекст and then
 * sets правлю to false.
 */
package ru.jalsanix.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Кнопка сохранения ручной правки: передаёт черновик как текст и закрывает правку.
 */
class ManualTextButton(
    private val publication: ПотокГлавной,
    private val черновик: MutableState<String>,
    private val правлю: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // черновик is read inside onClick, so the text sent is the value current at click time.
        TextButton(
            onClick = {
                publication.ручнойТекст(черновик.value)
                правлю.value = false
            },
        ) {
        }
    }
}
