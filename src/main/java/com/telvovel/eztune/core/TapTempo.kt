package com.telvovel.eztune.core

/**
 * Derives a BPM from a stream of tap timestamps (ms since an arbitrary epoch). The tempo is the mean
 * inter-tap interval; a pause longer than [resetMs] starts a fresh sequence; only the most recent
 * [maxTaps] taps are considered.
 *
 *  - 1 tap → `null` (can't measure an interval yet)
 *  - 2+ taps → `60000 / meanIntervalMs`, clamped by [MetronomeConfig.clampBpm]
 */
class TapTempo(private val maxTaps: Int = 6, private val resetMs: Long = 2000) {

    /**
     * The oldest tap is at the front, and the queue never holds more than maxTaps.
     */
    private val taps = ArrayDeque<Long>()

    /** Registers a tap at [nowMs] and returns the updated BPM estimate, or null if not yet measurable. */
    fun tap(nowMs: Long): Double? {
        // The gap is measured from the previous tap. A gap of exactly resetMs keeps the sequence.
        if (taps.isNotEmpty() && nowMs - taps.last() > resetMs) taps.clear()
        taps.addLast(nowMs)
        while (taps.size > maxTaps) taps.removeFirst()
        if (taps.size < 2) return null
        // Span over interval count: taps at 0, 500 and 1000 ms give 500 ms, i.e. 120 BPM.
        val meanIntervalMs = (taps.last() - taps.first()).toDouble() / (taps.size - 1)
        // Repeated or backward timestamps return null instead of dividing by zero or going
        // negative.
        if (meanIntervalMs <= 0) return null
        return MetronomeConfig.clampBpm(60_000.0 / meanIntervalMs)
    }

    /** Forgets all taps. */
    fun reset() = taps.clear()
}
