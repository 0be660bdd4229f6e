package com.telvovel.eztune.ui

/** One update from the tuner engine. */
data class TunerReading(
    val active: Boolean,
    val note: String,        // e.g. "A"
    val octave: Int,         // e.g. 4
    val cents: Double,       // deviation from the target in cents
    val hz: Double,          // detected pitch
    val targetHz: Double,    // target frequency
    val stringIndex: Int,    // -1 if none
    val levelDb: Double,     // input level in dB
) {
    companion object {
        /**
         * Inactive reading with zero pitch and target, and stringIndex -1, the "none" value;
         * levelDb is set to -120 dB.
         */
        val EMPTY = TunerReading(
            active = false, note = "–", octave = 4,
            cents = 0.0, hz = 0.0, targetHz = 0.0,
            stringIndex = -1, levelDb = -120.0,
        )
    }
}
