package com.telvovel.eztune.core

/** Metronome configuration. */
data class MetronomeConfig(
    /** Tempo in beats per minute. */
    val bpm: Double = 120.0,
    val timeSignature: TimeSignature = TimeSignature(4, 4),
    /** How to subdivide the beat for ticking. */
    val subdivision: Subdivision = Subdivision.QUARTER,
    /** Accent the first beat of each bar. */
    val accentFirst: Boolean = true
) {
    init {
        // Bounds are inclusive; any other tempo, NaN included, throws IllegalArgumentException at
        // construction.
        require(bpm in MIN_BPM..MAX_BPM)
    }

    companion object {
        const val MIN_BPM = 20.0
        const val MAX_BPM = 300.0

        /** Clamp into the valid tempo range. */
        fun clampBpm(b: Double): Double = b.coerceIn(MIN_BPM, MAX_BPM)
    }
}
