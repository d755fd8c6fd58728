/*
 * Four object statuses, each paired with its lowercase word as text.
 */
package ru.jalsanix.uikit

enum class СтатусОбъекта(val слово: String) {
    Опубликовано("опубликовано"),
    Скачано("скачано"),
    ВОчереди("в очереди"),
    НеУшло("не ушло")
}
