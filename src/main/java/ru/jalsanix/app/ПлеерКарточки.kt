/*
 * Shows a video inside a card: with the player disabled or a blank uri it draws only a static
 * preview, otherwise it builds an ExoPlayer for the uri under a tap-to-toggle video area, a seek
 * slider and a time label. The player and its playing, position, duration and seeking states are
 * all remembered per uri, so a new uri gets a fresh player and reset state. A listener and a
 * half-second polling loop copy player state into these values, and the slider writes back through
 * seekTo.
 */
package ru.jalsanix.app

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Встроенный плеер внутри карточки. */
@Composable
fun ПлеерКарточки(uri: String, миниатюра: String, playerEnabled: Boolean, modifier: Modifier = Modifier) {
    // плеер выключен -> статичное превью, тяжёлый плеер не создаём
    if (!playerEnabled || uri.isBlank()) {
        // Early exit keeps this branch free of any ExoPlayer, effects or polling loop.
        Box(modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.TopStart) {
            ПревьюВидео(uri, миниатюра, Modifier.fillMaxSize())
        }
        return
    }
    val context = LocalContext.current
    // Keyed on uri like the player below, so switching uri resets position and duration to 0
    // instead of carrying over the old video's values.
    val играет = remember(uri) { mutableStateOf(false) }
    val позиция = remember(uri) { mutableLongStateOf(0L) }
    val длительность = remember(uri) { mutableLongStateOf(0L) }
    val seeking = remember(uri) { mutableStateOf(false) }

    // Playback starts on its own once prepared, because playWhenReady is set before the first
    // frame.
    val player = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            prepare()
            playWhenReady = true
        }
    }
    // Runs when the uri changes or the card leaves composition, releasing the old player that
    // remember(uri) replaced.
    DisposableEffect(player) { onDispose { try { player.release() } catch (_: Exception) {} } }
    // The listener keeps играет in step with the player, and играет decides both the tap action
    // and whether the play icon shows.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(значение: Boolean) { играет.value = значение }
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY && player.duration > 0) длительность.value = player.duration
            }
        }
        player.addListener(listener)
        onDispose { try { player.removeListener(listener) } catch (_: Exception) {} }
    }
    // Polls every 500 ms; while the slider is being dragged the position is left alone so the
    // thumb is not pulled back. Duration is also filled here in case it became known without a
    // STATE_READY event reaching the listener.
    LaunchedEffect(player) {
        while (isActive) {
            if (!seeking.value) {
                позиция.value = player.currentPosition.coerceAtLeast(0L)
                if (длительность.value <= 0 && player.duration > 0) длительность.value = player.duration
            }
            delay(500)
        }
    }

    Column(modifier = modifier) {
        // Tapping pauses or resumes depending on the last reported playing state.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(240.dp)
                .background(Color.Black)
                .clickable { if (играет.value) player.pause() else player.play() }
                .semantics { contentDescription = if (играет.value) "Видео играет. Нажми, чтобы поставить паузу" else "Видео на паузе. Нажми, чтобы продолжить" },
            contentAlignment = Alignment.Center,
        ) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // Built-in controls are off because this composable draws its own overlay
                        // and slider.
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        setBackgroundColor(Color.Black.toArgb())
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        this.player = player
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // The round play icon appears whenever the video is not playing, including while it is
            // buffering or has ended.
            if (!играет.value) {
                Box(
                    modifier = Modifier.size(56.dp).background(Color.Black.copy(alpha = 0.45f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(painterResource(R.drawable.ic_play), contentDescription = null, modifier = Modifier.size(28.dp), tint = Color.White)
                }
            }
        }

        // полоса прогресса под плеером
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val dur = длительность.value
            // A range of 0..1 stands in while duration is still 0, so the slider always has a
            // non-empty range; the position is clamped into it.
            val maxValue = if (dur > 0) dur.toFloat() else 1f
            // Dragging only moves the local position; the real seek happens once, when the drag
            // ends, and then polling resumes.
            Slider(
                value = позиция.value.toFloat().coerceIn(0f, maxValue),
                onValueChange = { seeking.value = true; позиция.value = it.toLong() },
                valueRange = 0f..maxValue,
                onValueChangeFinished = { player.seekTo(позиция.value); seeking.value = false },
                modifier = Modifier.weight(1f).semantics { contentDescription = "Перемотка видео" },
                colors = SliderDefaults.colors(),
            )
            Text("${время(позиция.value)} / ${время(dur)}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Formats milliseconds as minutes:seconds without an hours field, e.g. 75500 ms gives 75 s and
 * "1:15", 3725000 ms gives "62:05", and a negative value gives "0:00".
 */
private fun время(мс: Long): String {
    val сек = (мс / 1000).coerceAtLeast(0)
    return "${сек / 60}:${(сек % 60).toString().padStart(2, '0')}"
}
