/*
 * Pairs a display label with a semitone shift and lists fixed preset shifts, from zero for concert
 * pitch up to a twelve-semitone octave.
 */
package com.telvovel.eztune.core

data class Transposition(val label: String, val semitones: Int) {
    companion object {
        val PRESETS = listOf(
            Transposition("Concert (C)", 0),
            Transposition("B♭ instrument", 2),
            Transposition("E♭ instrument", 9),
            Transposition("F instrument", 7),
            Transposition("A instrument", 3),
            Transposition("Guitar (octave)", 12)
        )
    }
}
