/*
 * Renders the tuner's settings as a scrollable column of titled cards, each editing one part of an
 * immutable TunerSettings value. Controls read the current values from s and report an edit by
 * handing onChange a function that maps settings to a modified copy, leaving the caller to apply
 * it. The screen keeps no state of its own apart from its scroll position. The reference-pitch
 * buttons go through step, and the transposition buttons clamp to twelve semitones either way.
 * Group supplies the shared card and title styling for every section.
 */
package com.telvovel.eztune.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.eztune.core.NoteNames
import com.telvovel.eztune.core.Sweetening
import com.telvovel.eztune.core.Temperament
import com.telvovel.eztune.core.Transposition
import com.telvovel.eztune.core.TunerSettings
import com.telvovel.eztune.data.Prefs
import kotlin.math.roundToInt

@Composable
fun SettingsScreen(s: TunerSettings, onChange: ((TunerSettings) -> TunerSettings) -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // The 720 dp width cap, together with TopCenter alignment inside the full-size Box,
        // centres the column on wide screens. Since padding comes after verticalScroll, the 16 dp
        // inset scrolls along with the content.
        Column(Modifier.widthIn(max = 720.dp).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).align(Alignment.TopCenter), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Group("Reference pitch") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("A4 = %.1f Hz".format(s.a4), fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
                    // Each press moves by a tenth of a hertz through step, which rounds and
                    // clamps. For example 440.0 becomes 439.9, and a press at the range limit
                    // leaves the value unchanged.
                    OutlinedButton(onClick = { onChange { c -> c.copy(a4 = step(c.a4, -0.1)) } }) { Text("−") }
                    OutlinedButton(onClick = { onChange { c -> c.copy(a4 = step(c.a4, +0.1)) } }, modifier = Modifier.padding(start = 6.dp)) { Text("+") }
                }
                // Slider snaps to half-hertz steps
                Slider(value = s.a4.toFloat(), onValueChange = { v -> onChange { it.copy(a4 = (v * 2).roundToInt() / 2.0) } }, valueRange = Prefs.A4_MIN.toFloat()..Prefs.A4_MAX.toFloat())
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Selection uses exact Double equality, so a pitch such as 440.5 set by the
                    // slider highlights no chip, while 440.0 highlights the 440 chip.
                    A4_PRESETS.forEach { hz -> FilterChip(selected = s.a4 == hz, onClick = { onChange { it.copy(a4 = hz) } }, label = { Text("%.0f".format(hz)) }) }
                }
            }
            Group("Temperament") {
                Temperament.entries.forEach { t ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = s.temperament == t, onClick = { onChange { it.copy(temperament = t) } }); Text(t.label)
                    }
                }
                // Root chips are hidden for EQUAL, but temperamentRoot is not cleared, so the
                // earlier root comes back when a non-equal temperament is chosen again.
                if (s.temperament != Temperament.EQUAL) {
                    Text("Key (root) — A stays at your reference", color = EzColors.Muted, fontSize = 13.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The chip index is stored as temperamentRoot, so the order of
                        // NoteNames.SHARP defines the pitch-class numbering, whatever the flats
                        // setting.
                        NoteNames.SHARP.forEachIndexed { i, name ->
                            FilterChip(selected = s.temperamentRoot == i, onClick = { onChange { it.copy(temperamentRoot = i) } }, label = { Text(name) })
                        }
                    }
                }
            }
            Group("Transposition") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is highlighted when the stored semitone count equals its preset's
                    // count, so a value reached with the buttons that matches no preset leaves
                    // every chip unselected.
                    Transposition.PRESETS.forEach { p -> FilterChip(selected = s.transposition == p.semitones, onClick = { onChange { it.copy(transposition = p.semitones) } }, label = { Text(p.label) }) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only positive counts get an explicit plus sign, giving "+2", "0" or "-3".
                    Text("Semitones: ${if (s.transposition > 0) "+" else ""}${s.transposition}", modifier = Modifier.weight(1f))
                    // The two buttons clamp the value to −12..12, one octave either way.
                    OutlinedButton(onClick = { onChange { it.copy(transposition = (it.transposition - 1).coerceAtLeast(-12)) } }) { Text("−") }
                    OutlinedButton(onClick = { onChange { it.copy(transposition = (it.transposition + 1).coerceAtMost(12)) } }, modifier = Modifier.padding(start = 6.dp)) { Text("+") }
                }
                Text("Shows written pitch for transposing instruments. Measurement is unchanged.", color = EzColors.Muted, fontSize = 13.sp)
            }
            Group("Sweetened tuning (instrument presets)") {
                Sweetening.entries.forEach { sw ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = s.sweetening == sw, onClick = { onChange { it.copy(sweetening = sw) } }); Text(sw.label)
                    }
                }
                if (s.sweetening == Sweetening.OPEN_CHORD) {
                    Text("Guitar 6-string only: G −2, B −3, high E −1, D −1 cents. A gentle starting point; trust your ears.", color = EzColors.Muted, fontSize = 13.sp)
                }
                if (s.sweetening == Sweetening.CUSTOM) {
                    // The rows follow the current preset's strings, capped at six. Each row reads
                    // customOffsets at the string's index, so the array needs an entry for every
                    // row shown.
                    val strings = s.preset.strings
                    if (strings.isEmpty()) Text("Pick an instrument preset on the Tuner tab to set per-string offsets.", color = EzColors.Muted, fontSize = 13.sp)
                    strings.take(6).forEachIndexed { i, string ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(string.label(s.flats), modifier = Modifier.width(44.dp), fontWeight = FontWeight.Bold)
                            // The array is copied before the write, so the settings being replaced
                            // keep their own offsets. The value is then snapped to half cents.
                            // With a −10..10 range and 39 steps the slider has 41 positions 0.5
                            // apart, and a raw 3.24 becomes round(6.48) / 2 = 3.0.
                            Slider(value = s.customOffsets[i].toFloat(), onValueChange = { v -> onChange { c -> c.customOffsets.copyOf().also { arr -> arr[i] = (v * 2).roundToInt() / 2.0 }.let { o -> c.copy(customOffsets = o) } } }, modifier = Modifier.weight(1f), valueRange = -10f..10f, steps = 39)
                            // The %+ format always prints a sign, for example "-2.5¢" or "+0.0¢".
                            Text("%+.1f¢".format(s.customOffsets[i]), modifier = Modifier.width(56.dp), fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            }
            Group("Display") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Use flats (B♭ instead of A♯)", modifier = Modifier.weight(1f))
                    // The switch changes only how names are spelled, through string.label(s.flats)
                    // here and the flats field elsewhere. Root chips always show sharp names.
                    Switch(checked = s.flats, onCheckedChange = { v -> onChange { it.copy(flats = v) } })
                }
                Text("In-tune window", color = EzColors.Muted, fontSize = 13.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An inTuneCents outside these four values leaves every chip unselected.
                    listOf(5.0, 10.0, 15.0, 20.0).forEach { w -> FilterChip(selected = s.inTuneCents == w, onClick = { onChange { it.copy(inTuneCents = w) } }, label = { Text("±${w.toInt()}¢") }) }
                }
                // Resets everything except the chosen instrument preset
                TextButton(onClick = { onChange { TunerSettings(preset = it.preset) } }) { Text("Reset all to defaults") }
            }
            Group("About") {
                // Both About lines are fixed text and do not depend on any setting.
                Text("EZ Tune v1.0.0 · pure Kotlin/Compose (Kotlin Multiplatform on Android + iOS). Free, no ads, no accounts, one-time purchase to place the stamp (stub: \$1.99).", color = EzColors.Muted, fontSize = 13.sp)
                Text("On-device microphone input only. No network. Tones are synthesised on-device — no audio assets shipped.", color = EzColors.Muted, fontSize = 13.sp)
            }
        }
    }
}
/** Common concert pitches offered as chips, inside the slider's 415–466 range. */
private val A4_PRESETS = listOf(415.0, 430.0, 432.0, 440.0, 442.0, 443.0, 466.0)

/**
 * step adds the delta, rounds to one decimal with Math.round on tenths (half up), and then clamps
 * to the Prefs range. For example, 440.0 + 0.1 gives 4401.0 tenths, which is 440.1. Rounding here
 * stops repeated presses from piling up floating-point error.
 */
private fun step(a: Double, d: Double) = (Math.round((a + d) * 10) / 10.0).coerceIn(Prefs.A4_MIN, Prefs.A4_MAX)
@Composable
private fun Group(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Each section is a card in the Surface colour with a semibold title in the InTune colour. The
    // content lambda runs in ColumnScope inside the same 6 dp-spaced column, so its children stack
    // below the title.
    Card(colors = CardDefaults.cardColors(containerColor = EzColors.Surface)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = EzColors.InTune, fontWeight = FontWeight.SemiBold); content()
        }
    }
}
