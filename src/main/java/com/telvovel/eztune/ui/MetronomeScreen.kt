/*
 * Renders the metronome screen from state the caller passes in and reports every change back
 * through callbacks, keeping no state of its own apart from scroll positions. MetronomeScreen
 * picks a layout from the available width and places the shared Display and Options blocks in it.
 * Tempo, meter, subdivision and accent edits reach onConfig as functions of the current
 * MetronomeConfig, while click sound and volume use their own callbacks. currentBeat and flash are
 * read on every recomposition to tint the card and light the beat dots.
 */
package com.telvovel.eztune.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.eztune.core.ClickLevel
import com.telvovel.eztune.core.ClickSound
import com.telvovel.eztune.core.MetronomeConfig
import com.telvovel.eztune.core.MetronomeMath
import com.telvovel.eztune.core.Subdivision
import com.telvovel.eztune.core.Tick
import com.telvovel.eztune.core.TimeSignature
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The metronome screen: a visual beat display with the tempo controls, plus
 * time signature, subdivision, accent, click sound and volume options. Wide
 * screens show both parts side by side, phones stack them in one column.
 */
@Composable
fun MetronomeScreen(
    config: MetronomeConfig,
    playing: Boolean,
    sound: ClickSound,
    volume: Float,
    currentBeat: Tick?,
    flash: Float,
    onConfig: ((MetronomeConfig) -> MetronomeConfig) -> Unit,
    onPlay: () -> Unit,
    onTap: () -> Unit,
    onSound: (ClickSound) -> Unit,
    onVolume: (Float) -> Unit,
) {
    // BoxWithConstraints exposes maxWidth from the incoming constraints, so the layout choice is
    // made again whenever those constraints change, for example on rotation.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The test is inclusive: a width of exactly 600dp already gets the side-by-side split.
        if (maxWidth >= 600.dp) {
            // Wide screen (tablet / landscape): the big tempo display on the
            // left, every option on the right, both on-screen at once.
            Row(
                modifier = Modifier.fillMaxSize().padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both columns take weight 1f, so each gets half of the width left after the 24dp
                // gap. Each column has its own scroll state, so scrolling the options does not
                // move the display.
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Display and Options are ColumnScope extensions, so they can only be called
                    // from inside a Column like this one.
                    Display(config, playing, currentBeat, flash, onConfig, onPlay, onTap)
                }
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Options only edits the config through onConfig, never directly, so both
                    // layouts update through the same callback.
                    Options(config, sound, volume, onConfig, onSound, onVolume)
                }
            }
        } else {
            // Phone: one stacked column, display first, then the options.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Here one scroll state covers both blocks, so the options are reached by
                // scrolling past the display.
                Display(config, playing, currentBeat, flash, onConfig, onPlay, onTap)
                Options(config, sound, volume, onConfig, onSound, onVolume)
            }
        }
    }
}

/** The big tempo block: beat-flash, digits, +/- nudges, the slider, and Tap /
 *  Start. Shared by both layouts so the phone stack and the wide split stay in
 *  lockstep. */
@Composable
private fun ColumnScope.Display(
    config: MetronomeConfig,
    playing: Boolean,
    currentBeat: Tick?,
    flash: Float,
    onConfig: ((MetronomeConfig) -> MetronomeConfig) -> Unit,
    onPlay: () -> Unit,
    onTap: () -> Unit,
) {
    // ── The visual click: the card flashes with each tick, plus beat dots ───
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(EzColors.Surface)
            .background(
                (if (currentBeat?.level == ClickLevel.ACCENT) EzColors.Off else EzColors.InTune)
                    .copy(alpha = if (currentBeat?.sub == 0) 0.28f * flash else 0.10f * flash),
            )
            .padding(horizontal = 12.dp, vertical = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card behind this column is tinted on each tick: the accent colour for ACCENT clicks,
        // otherwise the in-tune colour. Its alpha is 0.28 × flash on main beats (sub 0) and 0.10 ×
        // flash on subdivisions, so flash 1 on a downbeat gives 0.28. With no current beat, sub is
        // null and the lighter 0.10 case applies.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            BeatDots(config, currentBeat, flash)
            // fmtBpm prints whole tempos without a decimal, so 120.0 shows as "120".
            Text(fmtBpm(config.bpm), fontSize = 88.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, lineHeight = 90.sp)
            Text(
                "BPM · ${MetronomeMath.tempoName(config.bpm)} · ${config.timeSignature}",
                color = EzColors.Muted,
            )
        }
    }

    // ±1 / ±5 nudges for exact values next to the slider.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Negative steps are labelled with a true minus sign, and abs drops the sign from the
        // number itself.
        for (d in listOf(-5, -1, 1, 5)) {
            // The step is added to the current bpm, rounded to a whole number and passed through
            // clampBpm. For example, 88.5 + 1 = 89.5 rounds up to 90, so a fractional tempo snaps
            // to an integer on the first nudge.
            OutlinedButton(onClick = {
                onConfig { it.copy(bpm = MetronomeConfig.clampBpm((it.bpm + d).roundToInt().toDouble())) }
            }, modifier = Modifier.weight(1f)) { Text((if (d > 0) "+" else "−") + abs(d)) }
        }
    }
    // Dragging rounds each value to a whole bpm. No clamp call is needed here because the slider
    // only reports values inside MIN_BPM..MAX_BPM. A fractional config.bpm is still shown at its
    // exact position until the thumb moves.
    Slider(
        value = config.bpm.toFloat(),
        onValueChange = { v -> onConfig { it.copy(bpm = v.roundToInt().toDouble()) } },
        valueRange = MetronomeConfig.MIN_BPM.toFloat()..MetronomeConfig.MAX_BPM.toFloat(),
    )

    // ── Tap tempo + Start row ───────────────────────────────────────────
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The weights 1 and 1.4 give Start about 58% of the row width and Tap tempo the rest.
        OutlinedButton(onClick = onTap, modifier = Modifier.weight(1f).height(64.dp), shape = RoundedCornerShape(16.dp)) {
            Text("Tap tempo", fontWeight = FontWeight.SemiBold)
        }
        // The button colour and label come only from playing, so they switch as soon as the caller
        // flips that flag after onPlay.
        Button(
            onClick = onPlay,
            modifier = Modifier.weight(1.4f).height(64.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (playing) EzColors.Far else EzColors.InTune),
        ) {
            Icon(if (playing) EzIcons.Stop else EzIcons.Play, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(if (playing) "Stop" else "Start", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** 88 → "88", 88.5 → "88.5". */
internal fun fmtBpm(b: Double): String =
    if (b % 1.0 == 0.0) b.toInt().toString() else String.format("%.1f", b)

/** One dot per beat of the bar; the current beat fills and pulses, the downbeat
 *  (if accented) uses the accent colour. */
@Composable
private fun BeatDots(config: MetronomeConfig, currentBeat: Tick?, flash: Float) {
    // One dot is drawn per beat, so the dot count follows the time signature's beat count.
    val beats = config.timeSignature.beats
    // Bars with more than nine beats get smaller dots and tighter spacing so the row still fits.
    // For example, 12 beats use 18dp dots with 6dp gaps.
    val dot = if (beats > 9) 18.dp else 26.dp
    Row(horizontalArrangement = Arrangement.spacedBy(if (beats > 9) 6.dp else 10.dp), verticalAlignment = Alignment.Top) {
        for (i in 0 until beats) {
            // No dot is active when currentBeat is null, for example while stopped.
            val active = currentBeat != null && currentBeat.beatInBar == i
            // Only the first beat, and only when accentFirst is on, uses the accent tint.
            val down = i == 0 && config.accentFirst
            val tint = if (down) EzColors.Off else EzColors.InTune
            // An active dot's fill alpha is 0.35 + 0.65 × max(flash, 0.3). It therefore ranges
            // from about 0.55 at flash 0 to 1.0 at flash 1, so the current beat stays visible
            // between flashes.
            Box(
                Modifier
                    .size(dot)
                    .clip(CircleShape)
                    .background(if (active) tint.copy(alpha = 0.35f + 0.65f * flash.coerceAtLeast(0.3f)) else EzColors.Surface2)
                    .border(2.dp, tint.copy(alpha = if (active) 1f else 0.4f), CircleShape),
            )
        }
    }
}

/** Every setting below the big display: meter, subdivision, accent, sound and
 *  volume. Shared by both layouts. */
@Composable
private fun ColumnScope.Options(
    config: MetronomeConfig,
    sound: ClickSound,
    volume: Float,
    onConfig: ((MetronomeConfig) -> MetronomeConfig) -> Unit,
    onSound: (ClickSound) -> Unit,
    onVolume: (Float) -> Unit,
) {
    // ── Time signature ──────────────────────────────────────────────────
    SectionTitle("Time signature")
    // A chip is selected only when the current signature equals it, so a custom count from the
    // stepper below may leave no chip selected.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (ts in TimeSignature.COMMON) {
            FilterChip(
                selected = config.timeSignature == ts,
                onClick = { onConfig { it.copy(timeSignature = ts) } },
                label = { Text(ts.toString(), fontFamily = FontFamily.Monospace) },
            )
        }
    }
    // Custom number of beats per bar (1 to 16): only the beat count changes,
    // the unit is kept.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Beats per bar", modifier = Modifier.weight(1f), color = EzColors.Muted)
        // Both steppers read the config passed into the update (it) rather than the captured
        // config. The count stays within 1 to 16: at 1, "−" keeps 1, and at 16, "+" keeps 16.
        OutlinedButton(onClick = {
            onConfig { it.copy(timeSignature = TimeSignature((it.timeSignature.beats - 1).coerceAtLeast(1), it.timeSignature.unit)) }
        }) { Text("−") }
        Text("${config.timeSignature.beats}", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        OutlinedButton(onClick = {
            onConfig { it.copy(timeSignature = TimeSignature((it.timeSignature.beats + 1).coerceAtMost(16), it.timeSignature.unit)) }
        }) { Text("+") }
    }

    // ── Subdivision ─────────────────────────────────────────────────────
    SectionTitle("Subdivision")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label when has no else branch, so adding a Subdivision entry requires adding a label
        // here as well.
        for (sub in Subdivision.entries) {
            FilterChip(
                selected = config.subdivision == sub,
                onClick = { onConfig { it.copy(subdivision = sub) } },
                label = {
                    Text(
                        when (sub) {
                            Subdivision.QUARTER -> "♩"
                            Subdivision.EIGHTH -> "♫"
                            Subdivision.TRIPLET -> "3"
                            Subdivision.SIXTEENTH -> "♬"
                        },
                    )
                },
            )
        }
    }

    // ── Accent on the first beat ────────────────────────────────────────
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Accent beat 1", modifier = Modifier.weight(1f))
        // The switch state is read back from config, so it only moves once the caller applies the
        // update.
        Switch(checked = config.accentFirst, onCheckedChange = { v -> onConfig { it.copy(accentFirst = v) } })
    }

    // ── Click sound + volume ─────────────────────────────────────────────
    SectionTitle("Sound")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (s in ClickSound.entries) {
            // Sound and volume live outside MetronomeConfig and go through onSound and onVolume
            // instead of onConfig.
            FilterChip(selected = sound == s, onClick = { onSound(s) }, label = { Text(s.label) })
        }
    }
    // The title shows volume as a rounded percentage, so 0.456 reads as "Volume 46%".
    SectionTitle("Volume ${(volume * 100).roundToInt()}%")
    // Slider values pass straight to onVolume over the full 0 to 1 range, without rounding.
    Slider(value = volume, onValueChange = onVolume, valueRange = 0f..1f)
    Text(
        "Keeps playing with the screen off. Stop it here or from the notification.",
        color = EzColors.Muted,
        fontSize = 12.sp,
    )
}
