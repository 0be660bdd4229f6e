/*
 * Turns MIDI numbers into sharp or flat note names with octaves; pitch classes are folded into
 * 0..11 so that negative numbers still index the twelve-entry arrays.
 */
package com.telvovel.eztune.core

/** Chromatic note naming. */
object NoteNames {
    val SHARP = arrayOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")
    private val FLAT = arrayOf("C", "D♭", "D", "E♭", "E", "F", "G♭", "G", "A♭", "A", "B♭", "B")

    /**
     * For example, -1 gives ((-1 % 12) + 12) % 12 = 11, which is B.
     */
    fun pitchClass(midi: Int): Int = ((midi % 12) + 12) % 12
    fun name(midi: Int, flats: Boolean = false): String =
        (if (flats) FLAT else SHARP)[pitchClass(midi)]

    /**
     * MIDI 60 gives octave 4; floorDiv rounds negative numbers down, so MIDI -1 gives octave -2.
     */
    fun octave(midi: Int): Int = Math.floorDiv(midi, 12) - 1
    /** Full name with octave, e.g. "E2". */
    fun full(midi: Int, flats: Boolean = false): String = "${name(midi, flats)}${octave(midi)}"

    /** Pitch-class → key name (C = 0). */
    fun keyName(pc: Int, flats: Boolean = false): String =
        (if (flats) FLAT else SHARP)[Math.floorMod(pc, 12)]
}
