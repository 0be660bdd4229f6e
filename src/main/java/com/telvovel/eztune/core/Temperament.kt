package com.telvovel.eztune.core

/**
 * Temperaments as per-pitch-class deviation from 12-TET, in cents, given a tonic as a pitch class.
 * [fromC] gives the offset of each pitch class *above C* (C=0 … B=11) for each temperament.
 */
enum class Temperament(val label: String, private val fromC: DoubleArray) {
    /**
     * Each array needs 12 entries, indexed by semitones above C.
     */
    EQUAL("Equal (12-TET)", DoubleArray(12)),
    PYTHAGOREAN("Pythagorean", doubleArrayOf(0.0, -9.78, 3.91, -5.87, 7.82, -1.96, 11.73, 1.96, -7.82, 5.87, -3.91, 9.78)),
    JUST_MAJOR("Just intonation (major)", doubleArrayOf(0.0, 11.73, 3.91, 15.64, -13.69, -1.96, -9.78, 1.96, 13.69, -15.64, -3.91, -11.73)),
    MEANTONE_QC("Quarter-comma meantone", doubleArrayOf(0.0, -23.95, -6.84, 10.26, -13.69, 3.42, -20.53, -3.42, -27.37, -10.26, 6.84, -17.11)),
    WERCKMEISTER_III("Werckmeister III", doubleArrayOf(0.0, -9.78, -7.82, -5.87, -9.78, -1.96, -11.73, -3.91, -7.82, -11.73, -3.91, -7.82)),
    KIRNBERGER_III("Kirnberger III", doubleArrayOf(0.0, -9.78, -6.84, -5.87, -13.69, -1.96, -9.78, -3.42, -7.82, -10.26, -3.91, -11.73)),
    VALLOTTI("Vallotti", doubleArrayOf(0.0, -5.87, -3.91, -1.96, -7.82, 1.96, -7.82, -1.96, -3.91, -5.87, 0.0, -9.78));

    /**
     * Temperament-only deviation of pitch class [pc] from 12-TET, in cents, for a given tonic [root].
     * 0 for [EQUAL]. Expressed relative to A (=9).
     */
    fun offset(pc: Int, root: Int = 0): Double {
        // Shortcut only; the zero array would give 0 anyway.
        if (this == EQUAL) return 0.0
        val a = 9
        // Subtracting A's entry keeps A at 0 cents for every root. For example, Pythagorean with
        // root C and E (4) gives 7.82 − 5.87 = 1.95. floorMod keeps negative differences in 0..11.
        return fromC[Math.floorMod(pc - root, 12)] - fromC[Math.floorMod(a - root, 12)]
    }
}
