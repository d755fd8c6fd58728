package ru.jalsanix.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalsanix.uikit.ПолосаПрогресса
import ru.jalsanix.uikit.ПустойЭкран
import ru.jalsanix.uikit.Разделы
import ru.jalsanix.uikit.ЭкранКаркас

/** Главный экран: четыре раздела; в «Сейчас» — лента роликов [список]. */
@Composable
fun ГлавныйЭкран(список: СписокРоликов, onВыбратьФайл: () -> Unit) {
    var раздел by rememberSaveable { mutableIntStateOf(0) }
    ЭкранКаркас("Мои каналы", Разделы.основной, раздел, { раздел = it }) {
        when (Разделы.основной[раздел]) {
            Разделы.сейчас -> Лента(список, onВыбратьФайл)
            Разделы.сделано -> ОпубликованоЭкран { раздел = 0 }
            Разделы.каналы -> КаналыЭкран { раздел = 3 }
            else -> НастройкиЭкран { раздел = 0 }
        }
    }
}

/** «Сейчас»: выбор видео, ссылка и лента строк. */
@Composable
private fun Лента(список: СписокРоликов, onВыбратьФайл: () -> Unit) {
    var ссылкаОткрыта by remember { mutableStateOf(false) }
    // Лента загружается до первого кадра (MainActivity), так что заглушка видна один кадр.
    val загружена by produceState(false) { value = true }
    // Строка, пришедшая в начало ленты, пока видна первая карточка, встаёт на виду: сам список
    // держится за прежнюю первую карточку по ключу, и новая оказалась бы над краем экрана.
    val прокрутка = rememberLazyListState()
    // «Сверху» читается при композиции, до раскладки новых строк; через derivedStateOf — чтобы
    // прокрутка по остальным карточкам не перекомпоновывала ленту.
    val сверху = remember { derivedStateOf { прокрутка.firstVisibleItemIndex == 0 } }.value
    LaunchedEffect(список.строки.firstOrNull()?.id) { if (сверху) прокрутка.scrollToItem(0) }
    Column(Modifier.fillMaxSize()) {
        РядДействий(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            КнопкаДействия(
                if (список.строки.isEmpty()) Подписи.ВЫБРАТЬ_ВИДЕО else Подписи.ДОБАВИТЬ_ВИДЕО,
                главная = true, onНажать = onВыбратьФайл
            )
            КнопкаДействия(Подписи.ССЫЛКА) { ссылкаОткрыта = true }
        }
        if (ссылкаОткрыта) ПолеСсылки(список) { ссылкаОткрыта = false }
        if (загружена && список.строки.isEmpty()) {
            ПустойЭкран(ПотокГлавной.ПОДСКАЗКА_ВХОДА)
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                прокрутка,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (!загружена) item(content = загрузкаЛенты)
                items(список.строки, key = { it.id }) { п -> СтрокаРолика(п, onВыбратьФайл) }
            }
        }
    }
}

/** Ссылка, вставленная в приложении: видео по ней скачивает строка приёма. */
@Composable
private fun ПолеСсылки(список: СписокРоликов, onЗакрыть: () -> Unit) {
    var текст by remember { mutableStateOf("") }
    var отказ by remember { mutableStateOf("") }
    Column(Modifier.padding(horizontal = 16.dp)) {
        OutlinedTextField(текст, { текст = it; отказ = "" },
            Modifier.fillMaxWidth().semantics { contentDescription = "Ссылка на видео" },
            singleLine = true, isError = отказ.isNotBlank())
        if (отказ.isNotBlank()) Text(отказ, color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall)
        Row {
            TextButton(onClick = {
                val годная = СсылкаПриёма.найти(текст)
                if (годная == null) {
                    отказ = "Это не ссылка на видео — вставь ссылку целиком, с https://."
                } else {
                    список.строкаПриёма().скачатьПоСсылке(годная)
                    onЗакрыть()
                }
            }) { Text("Скачать") }
            TextButton(onClick = onЗакрыть) { Text(Подписи.ОТМЕНА) }
        }
    }
}

/** Кадр ролика: сохранённая миниатюра, иначе кадр из самого видео, иначе пустая плашка. */
@Composable
fun ПревьюВидео(uri: String, миниатюра: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val кадр by produceState<Bitmap?>(null, uri, миниатюра) {
        value = withContext(Dispatchers.IO) { КадрВидео.изФайла(миниатюра) ?: КадрВидео.кадр(ctx, uri) }
    }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
        кадр?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** Поиск очищенной от водяного знака копии ([ПотокГлавной.чистка]). */
@Composable
fun ПодписьЗнака(п: ПотокГлавной) {
    when (п.чистка) {
        "иду" -> Text("Ищу копию без водяного знака…", style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        "готово" -> Плашка("без водяного знака", ПлоскиеЦвета.успех)
    }
}

/** Ход работы строки: статус, полоса и объёмы скачивания или отправки, время до конца. */
@Composable
fun СтрокаСостояния(п: ПотокГлавной, файлЕсть: Boolean) {
    val приём = п.шаг == ПотокГлавной.Шаг.СКАЧИВАНИЕ
    val процент = if (приём) п.процент else if (п.шаг == ПотокГлавной.Шаг.ПУБЛИКАЦИЯ) п.процентОтправки else -1
    val подпись = MaterialTheme.typography.labelSmall
    val цвет = MaterialTheme.colorScheme.onSurfaceVariant
    if (п.статус.isNotBlank()) Text(п.статус, style = подпись, color = цвет)
    if (процент >= 0) ПолосаПрогресса(процент, Modifier.padding(vertical = 4.dp))
    if (приём) {
        val строка = listOf(п.размерыСловом(), if (п.пауза) "на паузе" else п.осталосьСловом())
            .filter { it.isNotBlank() }.joinToString(" · ")
        if (строка.isNotBlank()) Text(строка, style = подпись, color = цвет)
    } else if (!файлЕсть && п.файлУдалён) {
        Text(Опубликованные.пометкаФайла(false), style = подпись, color = цвет)
    }
}

/** Второстепенные действия с файлом: плеер, копия в галерею, удаление. */
@Composable
fun Второстепенные(п: ПотокГлавной, файлЕсть: Boolean, играю: Boolean, onПлеер: () -> Unit, onУдалить: () -> Unit) {
    if (файлЕсть) {
        КнопкаДействия(if (играю) Подписи.СТОП else Подписи.ИГРАТЬ, onНажать = onПлеер)
        КнопкаДействия(Подписи.В_ГАЛЕРЕЮ, включена = !п.сохраняю) { п.сохранитьВГалерею() }
    }
    if (файлЕсть || п.миниатюра.isNotBlank()) КнопкаДействия(Подписи.УДАЛИТЬ_ФАЙЛ, onНажать = onУдалить)
}
