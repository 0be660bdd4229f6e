package com.telvovel.eztune.core

/** Time signature as human-readable numerator/denominator (a 3/4 waltz is 3/4, beats = 3). */
data class TimeSignature(val beats: Int, val unit: Int) {
    init {
        require(beats in 1..16)
        // The denominator must be a power of two from 2 to 16.
        require(unit in setOf(2, 4, 8, 16))
    }
    override fun toString() = "$beats/$unit"

    companion object {
        val COMMON = listOf(
            TimeSignature(1, 4),
            TimeSignature(2, 4), TimeSignature(3, 4), TimeSignature(4, 4), TimeSignature(5, 4),
            TimeSignature(6, 8), TimeSignature(7, 8), TimeSignature(9, 8), TimeSignature(12, 8),
            TimeSignature(2, 2),
        )

        /** Parses "n/u" (e.g. "4/4"); a null or malformed string falls back to 4/4 rather than throwing. */
        fun parse(s: String?): TimeSignature = try {
            // Null, a missing slash, a non-number or an out-of-range value all throw and fall back
            // to 4/4. Parts after a second slash are ignored.
            val (n, d) = s!!.split('/')
            TimeSignature(n.toInt(), d.toInt())
        } catch (e: Throwable) {
            TimeSignature(4, 4)
        }
    }
}
