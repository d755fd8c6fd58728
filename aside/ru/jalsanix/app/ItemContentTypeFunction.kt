package ru.jalsanix.app

/** Тип содержимого элемента списка по индексу. */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
