package com.telvovel.eztune.core

/** Note value to tick evenly *between* quarter beats. */
enum class Subdivision(val perBeat: Int, val label: String) {
    /**
     * perBeat counts every click in a beat, including the one on the beat.
     */
    QUARTER(1, "Beats"),
    EIGHTH(2, "8ths"),
    TRIPLET(3, "Triplets"),
    SIXTEENTH(4, "16ths");
}
