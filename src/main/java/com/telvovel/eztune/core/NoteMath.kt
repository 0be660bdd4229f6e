package com.telvovel.eztune.core

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Pure note/pitch math — string selection and reading assembly.
 */
object NoteMath {
    /** Target frequency for a MIDI note, honouring A4, temperament, root and extra cents. */
    fun targetHz(midi: Int, s: TunerSettings, extraCents: Double = 0.0): Double {
        val base = midiToHz(midi, s.a4)
        val cents = s.temperament.offset(NoteNames.pitchClass(midi), s.temperamentRoot) + extraCents
        // +100 cents scales base by 2^(100/1200) ≈ 1.0595, one equal-tempered semitone.
        return base * 2.0.pow(cents / 1200.0)
    }

    /**
     * Assemble a [NoteReading] for [freq] under [s].
     *
     * In a string preset, a valid [lockedString] pins the reading to that
     * string and computes cents against it. Any other value auto-picks the
     * closest string.
     *
     * In a chromatic preset, the nearest note is chosen from the rounded
     * semitone and its two neighbours.
     */
    fun read(freq: Double, s: TunerSettings, lockedString: Int = -1): NoteReading {
        if (s.preset.isChromatic) {
            // Rounded in plain equal temperament from A4; the neighbour scan below lets
            // temperament offsets pick another note.
            var n = (69 + 12 * ln(freq / s.a4) / LN2).roundToInt()
            var bestN = n
            var bestCents = Double.MAX_VALUE
            for (m in (n - 1)..(n + 1)) {
                val c = centsBetween(freq, targetHz(m, s, 0.0))
                if (abs(c) < abs(bestCents)) {
                    bestCents = c; bestN = m
                }
            }
            n = bestN
            return NoteReading(freq, n, n + s.transposition, targetHz(n, s, 0.0), bestCents)
        }
        val strings = s.preset.strings
        // Any out-of-range lockedString, -1 included, falls back to the closest string by absolute
        // cents; an empty string list makes minBy throw.
        val idx = if (lockedString >= 0 && lockedString < strings.size) lockedString
        else strings.indices.minBy { i ->
            abs(centsBetween(freq, targetHz(strings[i].midi, s, s.stringOffset(i))))
        }
        val s0 = strings[idx]
        // Same per-string offset as the auto-pick comparison, so cents matches that distance.
        val tgt = targetHz(s0.midi, s, s.stringOffset(idx))
        return NoteReading(
            frequencyHz = freq,
            midi = s0.midi,
            displayMidi = s0.midi + s.transposition,
            targetHz = tgt,
            cents = centsBetween(freq, tgt),
            stringIndex = idx
        )
    }
}
