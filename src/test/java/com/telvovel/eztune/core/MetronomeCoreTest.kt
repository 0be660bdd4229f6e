/*
 * Unit tests for the metronome's core pieces at 48 kHz: ClickScheduler turns a start frame and a
 * MetronomeConfig into ticks with frames, beat numbers and click levels; ClickRenderer mixes a
 * click sample into output buffers; TapTempo turns tap times into a tempo; TimeSignature.parse and
 * MetronomeConfig enforce valid input. The scheduler tests call start, then ticksBefore with an
 * end frame and a second frame argument, and then update, in that order, to check how a change
 * lands relative to ticks already produced.
 */
package com.telvovel.eztune.core

import com.telvovel.eztune.core.ClickLevel.ACCENT
import com.telvovel.eztune.core.ClickLevel.BEAT
import com.telvovel.eztune.core.ClickLevel.SUB
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class MetronomeCoreTest {

    @Test fun schedulerRoundsEachTickFromTheAnchorAndSetsLevels() {
        val s = ClickScheduler(48_000)
        // 112 BPM: 25714.2857… frames a beat, never accumulated.
        s.start(1000, MetronomeConfig(bpm = 112.0))
        // Tick 100 sits at 100 * 25714.2857 ≈ 2,571,428.57, which rounds to 2,571,429 and falls
        // before the limit, while tick 101 lands at 2,597,143, just past 1000 + 2,597,114; so
        // exactly ticks 0 through 100 come back.
        val ticks = s.ticksBefore(1000 + 101L * 25714, 0)
        assertEquals(101, ticks.size)
        assertEquals(1000 + 2_571_429L, ticks[100].frame)
        assertEquals(listOf(ACCENT, BEAT, BEAT, BEAT, ACCENT), ticks.take(5).map { it.level })

        s.start(0, MetronomeConfig(subdivision = Subdivision.EIGHTH, timeSignature = TimeSignature(3, 4)))
        // The default tempo gives 24_000 frames a beat, so eighths fall every 12_000 frames; up to
        // 84_000 that makes seven ticks, with a new bar on the seventh.
        assertEquals(listOf(ACCENT, SUB, BEAT, SUB, BEAT, SUB, ACCENT), s.ticksBefore(7 * 12_000, 0).map { it.level })
        s.start(0, MetronomeConfig(accentFirst = false))
        assertEquals(BEAT, s.ticksBefore(1, 0).single().level)
    }

    @Test fun tempoChangeLandsOneNewBeatAfterTheLastBeat() {
        val s = ClickScheduler(48_000)
        s.start(0, MetronomeConfig(bpm = 120.0))
        assertEquals(listOf(0L, 24_000L), s.ticksBefore(30_000, 0).map { it.frame })
        s.update(MetronomeConfig(bpm = 60.0))
        assertEquals(60.0, s.config.bpm, 0.0)
        val t = s.ticksBefore(130_000, 30_000)
        // The last beat was at 24_000, and at 60 BPM a beat is 48_000 frames, so the next beats
        // land at 72_000 and 120_000 while the beat count carries on at 2 and 3.
        assertEquals(listOf(72_000L, 120_000L), t.map { it.frame })
        assertEquals(listOf(2L, 3L), t.map { it.beat })
    }

    @Test fun timeSignatureChangeRestartsAtTheDownbeat() {
        val s = ClickScheduler(48_000)
        s.start(0, MetronomeConfig())
        s.ticksBefore(30_000, 0)
        s.update(MetronomeConfig(timeSignature = TimeSignature(3, 4)))
        val t = s.ticksBefore(50_000, 30_000).single()
        // The next beat after 24_000 at the default tempo is 48_000, which becomes the first beat
        // of the new 3/4 bar.
        assertEquals(48_000L, t.frame)
        assertEquals(0, t.beatInBar)
        assertEquals(ACCENT, t.level)
    }

    @Test fun rendererCarriesVoicesAcrossBuffersAndClips() {
        val r = ClickRenderer { FloatArray(10) { 0.8f } }
        val out = FloatArray(8)
        r.render(out, 0, listOf(Tick(5, 0, 0, 0, ACCENT), Tick(6, 0, 0, 0, ACCENT)), 0.5f)
        // With volume 0.5, each voice adds 0.4: the first starts at frame 5 and the second at
        // frame 6, so frames 6 and 7 carry 0.8.
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 0f, 0f, 0.4f, 0.8f, 0.8f), out, 1e-6f)
        r.render(out, 8, emptyList(), 0.5f)
        // The 10-sample voices started at 5 and 6 end at frames 14 and 15, so frame 15 keeps only
        // the second voice at 0.4, and the earlier volume stays with each voice.
        assertArrayEquals(floatArrayOf(0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.4f), out, 1e-6f)
        r.render(out, 16, emptyList(), 1f)
        assertArrayEquals(FloatArray(8), out, 0f)
        r.render(out, 24, listOf(Tick(24, 0, 0, 0, ACCENT), Tick(24, 0, 0, 0, ACCENT)), 1f)
        // Two full-volume voices sum to 1.6, which the output clips to 1.
        assertEquals(1f, out[0], 0f)
    }

    @Test fun tapTempoAveragesResetsClampsAndIgnoresRepeats() {
        val t = TapTempo()
        assertNull(t.tap(0))
        // A 400 ms gap is 60000 / 400 = 150 BPM; the next gap of 600 ms averages with it to 500
        // ms, or 120 BPM.
        assertEquals(150.0, t.tap(400)!!, 1e-9)
        assertEquals(120.0, t.tap(1000)!!, 1e-9)
        // A 2001 ms gap starts a fresh count instead of averaging, and the 50 ms gap that follows
        // would be 1200 BPM, which is clamped to 300.
        assertNull(t.tap(3001))
        assertEquals(300.0, t.tap(3051)!!, 1e-9)
        t.reset()
        t.tap(5000)
        // A tap at the same time as the previous one adds no interval and returns null.
        assertNull(t.tap(5000))
    }

    @Test fun timeSignatureParseFallsBackAndTempoIsBounded() {
        assertEquals(TimeSignature(6, 8), TimeSignature.parse("6/8"))
        // Covers a null input, no digits, no denominator, a zero numerator, an unsupported
        // denominator and a numerator too large; each falls back to 4/4.
        for (bad in listOf(null, "x", "4", "0/4", "4/3", "17/4")) assertEquals(TimeSignature(4, 4), TimeSignature.parse(bad))
        assertEquals(20.0, MetronomeConfig.clampBpm(5.0), 0.0)
        assertEquals(300.0, MetronomeConfig.clampBpm(301.0), 0.0)
        // clampBpm bounds the range to 20–300, but the constructor rejects anything outside it, so
        // callers must clamp first.
        assertThrows(IllegalArgumentException::class.java) { MetronomeConfig(bpm = 19.9) }
        MetronomeConfig(bpm = 300.0)
    }
}
