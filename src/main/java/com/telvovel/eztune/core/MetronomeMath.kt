package com.telvovel.eztune.core

/**
 * Pure clock arithmetic for the metronome.
 */
object MetronomeMath {
    /** Samples per beat at [bpm]. */
    fun framesPerBeat(sampleRate: Int, bpm: Double): Double =
        sampleRate * 60.0 / bpm

    /**
     * Samples per tick — a beat divided by the [sub]division's ticks per beat.
     */
    fun framesPerTick(sampleRate: Int, bpm: Double, sub: Subdivision): Double =
        framesPerBeat(sampleRate, bpm) / sub.perBeat

    /**
     * The click [ClickLevel] for the [sub]-th tick inside beat [beatInBar].
     * Any tick other than sub 0 is a sub tick; sub 0 of the first beat is an accent
     * when accent-first is on; otherwise it is a beat.
     */
    fun level(beatInBar: Int, sub: Int, accentFirst: Boolean): ClickLevel = when {
        // Checked first so the off-beat ticks of the first beat stay SUB rather than ACCENT.
        sub != 0 -> ClickLevel.SUB
        beatInBar == 0 && accentFirst -> ClickLevel.ACCENT
        else -> ClickLevel.BEAT
    }

    /** Classic Italian tempo marking. */
    fun tempoName(bpm: Double): String = when {
        // Upper bounds are exclusive and tested in ascending order, so 120 BPM reads Allegro, 60
        // reads Larghetto, and 200 or above is Prestissimo.
        bpm < 40 -> "Grave"
        bpm < 60 -> "Largo"
        bpm < 66 -> "Larghetto"
        bpm < 76 -> "Adagio"
        bpm < 108 -> "Andante"
        bpm < 120 -> "Moderato"
        bpm < 156 -> "Allegro"
        bpm < 176 -> "Vivace"
        bpm < 200 -> "Presto"
        else -> "Prestissimo"
    }
}
