/*
 * Unit tests for the tuner's pitch maths: PitchDetector on synthetic sines and silence,
 * NoteMath.read in chromatic and preset modes with temperament, transposition, string lock and
 * sweetening, Temperament offsets, and the note-name and cents helpers. The sine helper builds
 * 4096-sample, half-amplitude buffers at 48 kHz, the shape the detector is fed here.
 */
package com.telvovel.eztune.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

class TunerMathTest {

    private fun sine(hz: Double, n: Int = 4096, rate: Int = 48_000) =
        FloatArray(n) { (0.5 * sin(2 * PI * hz * it / rate)).toFloat() }

    @Test fun pitchDetectorFindsSinesAndRejectsSilenceAndShortBuffers() {
        val d = PitchDetector(48_000)
        for (hz in doubleArrayOf(82.41, 1318.51)) {
            // The checked tones are the guitar's low E2 and the E four octaves up, both within 3
            // cents.
            val r = d.detect(sine(hz))!!
            assertEquals(0.0, centsBetween(r.frequencyHz, hz), 3.0)
        }
        assertNull(d.detect(FloatArray(4096)))
        // A 1000-sample buffer is rejected outright, while 4096 samples are accepted.
        assertThrows(IllegalArgumentException::class.java) { d.detect(FloatArray(1000)) }
    }

    @Test fun chromaticReadUsesTemperamentAndTransposesTheDisplayNote() {
        val s = TunerSettings(temperament = Temperament.PYTHAGOREAN, transposition = 2)
        // E4 under Pythagorean on C sits 1.95 cents above equal temperament.
        val e4 = midiToHz(64) * 2.0.pow(1.95 / 1200)
        val r = NoteMath.read(e4, s)
        assertEquals(64, r.midi)
        // Transposition +2 changes only the displayed note, from E4 (64) to F♯4 (66); the measured
        // midi, cents and target remain concert pitch.
        assertEquals(66, r.displayMidi)
        assertEquals(0.0, r.cents, 0.01)
        assertEquals(e4, r.targetHz, 0.001)
        assertEquals(-1, r.stringIndex)
    }

    @Test fun presetReadPicksClosestStringHonoursLockAndSweetening() {
        val s = TunerSettings(preset = TuningPreset.GUITAR)
        val f = 110.0 * 2.0.pow(5 / 1200.0)
        NoteMath.read(f, s).let { assertEquals(1, it.stringIndex); assertEquals(5.0, it.cents, 0.01) }
        NoteMath.read(f, s, lockedString = 0).let {
            assertEquals(40, it.midi)
            // Locking string 0 forces the E2 target even though the tone is near A2, so the cents
            // are about +505 against E2.
            assertEquals(centsBetween(f, midiToHz(40)), it.cents, 0.01)
        }
        val sweet = s.copy(sweetening = Sweetening.OPEN_CHORD)
        val g3 = midiToHz(55)
        NoteMath.read(g3, sweet).let {
            assertEquals(3, it.stringIndex)
            // The open-chord setting puts the G string's target 2 cents below G3, so an exact G3
            // reads +2 cents.
            assertEquals(2.0, it.cents, 0.01)
            assertEquals(g3 * 2.0.pow(-2 / 1200.0), it.targetHz, 0.001)
        }
    }

    @Test fun temperamentKeepsAAtZeroForEveryRoot() {
        // Pitch class 9 is A, which every temperament keeps at zero for every root so the A4
        // reference stays exact.
        for (t in Temperament.entries) for (root in 0..11) assertEquals(0.0, t.offset(9, root), 1e-9)
        assertEquals(1.95, Temperament.PYTHAGOREAN.offset(4, 0), 1e-9)
        // Vallotti's B-flat sits at C's 12-TET offset, 5.87 above A.
        assertEquals(5.87, Temperament.VALLOTTI.offset(10, 0), 1e-9)
    }

    @Test fun parseNoteAndCentsBetween() {
        assertEquals(69, parseNote("A4"))
        assertEquals(40, parseNote("E2"))
        assertEquals(58, parseNote("Bb3"))
        assertEquals(61, parseNote("C♯4"))
        // centsBetween measures its first frequency against the second: an octave up is +1200, and
        // one semitone below A is −100.
        assertEquals(1200.0, centsBetween(880.0, 440.0), 1e-9)
        assertEquals(-100.0, centsBetween(midiToHz(68), 440.0), 1e-9)
    }
}
