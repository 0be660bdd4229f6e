/*
 * Builds the tuner screen in Compose from a TunerSettings snapshot and a TunerReading, and holds
 * no state of its own. Taps are sent out through the onPreset, onLockString, onRequestMic and
 * onRetry callbacks, and the caller must pass the updated settings and lockedString back in.
 * TunerScreen picks a layout from the available width and then places up to three blocks: a
 * microphone card while the mic is not listening, the readout, and the controls. Readout and the
 * string chips colour their content with centsColor against settings.inTuneCents, so both use the
 * same rule for what counts as in tune.
 */
package com.telvovel.eztune.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

import com.telvovel.eztune.core.NoteNames
import com.telvovel.eztune.core.Temperament
import com.telvovel.eztune.core.TunerSettings
import com.telvovel.eztune.core.TuningPreset

/**
 * lockedString is an index into the preset's strings, and any negative value means no string is
 * locked. strobePhase defaults to null and goes unchanged to StrobeDisplay.
 */
@Composable
fun TunerScreen(
    settings: TunerSettings,
    reading: TunerReading,
    lockedString: Int,
    mic: MicState,
    micError: String?,
    onRequestMic: () -> Unit,
    onPreset: (TuningPreset) -> Unit,
    onLockString: (Int) -> Unit,
    onRetry: () -> Unit,
    strobePhase: Float? = null
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At 600dp or wider, the readout and the controls sit side by side with weights 1.15 to 1,
        // and each column scrolls on its own. Narrower screens stack all blocks in one scrolling
        // column.
        if (maxWidth >= 600.dp) {
            Row(Modifier.fillMaxSize().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Column(Modifier.weight(1.15f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The card appears for every state except LISTENING, and it picks its own
                    // wording for ERROR, DENIED_FOREVER and all other states.
                    if (mic != MicState.LISTENING) MicCard(mic, micError, onRequestMic, onRetry)
                    Readout(settings, reading, strobePhase, large = true)
                }
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Controls(settings, reading, lockedString, onPreset, onLockString)
                }
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (mic != MicState.LISTENING) MicCard(mic, micError, onRequestMic, onRetry)
                Readout(settings, reading, strobePhase, large = false)
                Controls(settings, reading, lockedString, onPreset, onLockString)
            }
        }
    }
}

/**
 * The button calls onRetry only in ERROR. Every other state calls onRequest, including
 * DENIED_FOREVER where the label reads "Open settings", so the caller decides what a request means
 * in that state.
 */
@Composable
private fun MicCard(mic: MicState, err: String?, onRequest: () -> Unit, onRetry: () -> Unit) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = EzColors.Surface2)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(EzIcons.Mic, null, tint = EzColors.InTune)
                Spacer(Modifier.width(8.dp))
                Text(if (mic == MicState.ERROR) "Microphone unavailable"
                    else "The tuner needs your microphone", style = MaterialTheme.typography.titleMedium)
            }
            Text(when (mic) {
                // A null error falls back to a generic message, and the advice to close other
                // recording apps is always added.
                MicState.ERROR -> (err ?: "Another app may be using the mic.") +
                    " Close other recording apps and try again."
                MicState.DENIED_FOREVER -> "Microphone access is turned off for EzTune. " +
                    "Turn it on in Settings › Permissions to use the tuner. " +
                    "The metronome works without it."
                else -> "EzTune listens to your instrument to measure its pitch. " +
                    "Sound is analysed live on this phone, never recorded or saved, " +
                    "and EzTune has no internet access. The mic is only on while " +
                    "the Tuner tab is open."
            }, color = EzColors.Muted, style = MaterialTheme.typography.bodyMedium)
            Button(onClick = if (mic == MicState.ERROR) onRetry else onRequest) {
                Text(when (mic) {
                    MicState.ERROR -> "Try again"
                    MicState.DENIED_FOREVER -> "Open settings"
                    else -> "Allow microphone"
                })
            }
        }
    }
}

@Composable
private fun Readout(settings: TunerSettings, reading: TunerReading, strobePhase: Float?, large: Boolean) {
    // c is the colour shared by the note name, the octave (at 80% alpha), the status line and the
    // cents figure. An inactive reading turns all of them Muted.
    val c = if (reading.active) centsColor(reading.cents, settings.inTuneCents) else EzColors.Muted
    StrobeDisplay(
        reading.cents, reading.active, settings.inTuneCents,
        Modifier.fillMaxWidth().height(if (large) 150.dp else 120.dp),
        strobePhase
    )
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    if (reading.active) reading.note else "–",
                    color = c, fontSize = (if (large) 96 else 84).sp,
                    fontWeight = FontWeight.Bold, lineHeight = 90.sp
                )
                // The octave digit is shown only for an active reading, because the dash
                // placeholder has none.
                if (reading.active)
                    Text("${reading.octave}", color = c.copy(alpha = 0.8f), fontSize = 30.sp,
                        modifier = Modifier.padding(start = 2.dp, bottom = 14.dp))
            }
            // The check is inclusive on the absolute value: with inTuneCents 5, a reading of -5 is
            // "In tune" and 6 is "Sharp". Any reading outside the tolerance with cents at or below
            // zero falls to "Flat".
            val inTune = reading.active && abs(reading.cents) <= settings.inTuneCents
            Text(when {
                !reading.active -> "Play a note"
                inTune -> "In tune"
                reading.cents > 0 -> "Sharp — tune down"
                else -> "Flat — tune up"
            }, color = c, style = MaterialTheme.typography.titleMedium)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(if (reading.active) fmtCents(reading.cents) else "— ¢", color = c,
                fontSize = 34.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
            // "%.2f".format uses the device's default locale, so the decimal separator can be a
            // comma.
            Text(if (reading.active) "%.2f Hz".format(reading.hz) else "— Hz",
                color = EzColors.Text, fontSize = 18.sp, fontFamily = FontFamily.Monospace)
            // The inactive case prints an empty string, so the column keeps its three-line shape.
            Text(if (reading.active) "target %.2f Hz".format(reading.targetHz) else "",
                color = EzColors.Muted, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        }
    }
    // The gauge is capped at 520dp wide, and its height follows from the 2.4 ratio, about 217dp at
    // full width.
    CentsGauge(reading.cents, reading.active, settings.inTuneCents,
        Modifier.fillMaxWidth().widthIn(max = 520.dp).aspectRatio(2.4f))
    LevelBar(reading.levelDb)
}

/**
 * Worked values: -40 dB gives 0.5, -16 dB gives 0.9, and anything at -10 dB or louder fills the
 * bar. Above 0.9, that is louder than -16 dB, the fill switches to the Off colour to warn of a hot
 * input.
 */
@Composable
private fun LevelBar(db: Double) {
    // Map -70..-10 dB to 0..1
    val f = ((db + 70) / 60).coerceIn(0.0, 1.0).toFloat()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Input", color = EzColors.Muted, fontSize = 12.sp)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)).background(EzColors.Surface2)) {
            // fillMaxWidth(f) takes a fraction of the outer track, so f = 0 leaves only the
            // background visible.
            Box(Modifier.fillMaxWidth(f).height(6.dp)
                .background(if (f > .9f) EzColors.Off else EzColors.InTune.copy(alpha = .7f)))
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Controls(
    settings: TunerSettings,
    reading: TunerReading,
    lockedString: Int,
    onPreset: (TuningPreset) -> Unit,
    onLockString: (Int) -> Unit
) {
    SectionTitle("Instrument")
    // A chip counts as selected by equality with settings.preset. Tapping it only calls onPreset,
    // and the highlight moves once the caller passes in the new settings.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TuningPreset.ALL.forEach { p ->
            FilterChip(
                selected = settings.preset == p,
                onClick = { onPreset(p) },
                label = { Text(p.label) },
            )
        }
    }
    // Chromatic presets have no string row at all, so lockedString is not shown for them.
    if (!settings.preset.isChromatic) {
        SectionTitle(if (lockedString >= 0) "String locked — tap again for auto"
            else "Strings — auto-detect (tap to lock)")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each chip always sends its own index to onLockString. Unlocking when the locked chip
            // is tapped again, as the title promises, is left to the caller.
            settings.preset.strings.forEachIndexed { i, s ->
                val active = reading.active && reading.stringIndex == i
                val locked = lockedString == i
                // The displayed name and octave use the written pitch, the string's MIDI number
                // plus transposition. For example, MIDI 40 with transposition +2 is shown as note
                // 42.
                val m = s.midi + settings.transposition
                FilterChip(
                    modifier = Modifier.weight(1f),
                    selected = locked || active,
                    onClick = { onLockString(i) },
                    label = {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(NoteNames.name(m, settings.flats),
                                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                            Text("${NoteNames.octave(m)}", fontSize = 10.sp)
                        }
                    },
                    leadingIcon = if (locked) ({ Icon(EzIcons.Lock, null, Modifier.size(FilterChipDefaults.IconSize)) }) else null,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = if (active)
                            centsColor(reading.cents, settings.inTuneCents).copy(alpha = .25f)
                        else EzColors.Surface2
                    )
                )
            }
        }
    }
    Card(colors = CardDefaults.cardColors(containerColor = EzColors.Surface)) {
        Column(Modifier.padding(12.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            InfoLine("Reference", "A4 = %.1f Hz".format(settings.a4))
            // For any temperament other than EQUAL, the root key is appended, named with sharps or
            // flats as settings.flats says.
            InfoLine("Temperament", settings.temperament.label +
                if (settings.temperament != Temperament.EQUAL)
                    " on " + NoteNames.keyName(settings.temperamentRoot, settings.flats) else "")
            // The line is hidden at zero. Positive values get an explicit "+", while negative ones
            // already carry "-" from the Int, as in "-3 semitones".
            if (settings.transposition != 0)
                InfoLine("Transpose", (if (settings.transposition > 0) "+" else "") +
                    "${settings.transposition} semitones (written pitch)")
            // Sweetening is hidden when its enum name is "OFF" and for chromatic presets, which
            // have no strings to sweeten.
            if (!settings.preset.isChromatic && settings.sweetening.name != "OFF")
                InfoLine("Sweetening", settings.sweetening.label)
        }
    }
}

/**
 * The fixed 110dp label width lines up the values across every InfoLine in the card.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(label, color = EzColors.Muted, fontSize = 14.sp, modifier = Modifier.width(110.dp))
        Text(value, fontSize = 14.sp)
    }
}
