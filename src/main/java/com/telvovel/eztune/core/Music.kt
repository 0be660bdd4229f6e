package com.telvovel.eztune.core

import kotlin.math.ln
import kotlin.math.pow

internal val LN2 = ln(2.0)

/** Distance in cents from [ref] to [f] (1200 cents per octave), symmetric around zero. */
fun centsBetween(f: Double, ref: Double): Double = 1200.0 * ln(f / ref) / LN2

/** MIDI note → equal-temperament frequency. [a4] is the reference pitch, 440 Hz by default. */
fun midiToHz(midi: Int, a4: Double = 440.0): Double = a4 * 2.0.pow((midi - 69) / 12.0)

/** Parse "E2" / "A#3" style note names to a MIDI number (C4 = 60). */
fun parseNote(s: String): Int {
    // Spaces hold the black keys, so indexOf gives each letter's semitone: C=0, E=4, F=5, B=11.
    val semis = "C D EF G A B"
    val letter = s[0].uppercaseChar()
    var i = semis.indexOf(letter)
    require(i >= 0) { "bad note $s" }
    var p = 1
    while (p < s.length && (s[p] == '#' || s[p] == 'b' || s[p] == '♯' || s[p] == '♭')) {
        i += if (s[p] == '#' || s[p] == '♯') 1 else -1
        p++
    }
    val octave = s.substring(p).toInt()
    // A4 gives 4*12 + 9 + 12 = 69; "Cb4" gives 59.
    return octave * 12 + i + 12
}
