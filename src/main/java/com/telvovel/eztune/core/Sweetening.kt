package com.telvovel.eztune.core

/**
 * "Sweetening" = small per-string (or "open-chord-preferred") cent offsets on top of equal temperament.
 */
enum class Sweetening(val label: String) {
    OFF("Off"),
    OPEN_CHORD("Open-chord (mild)"),
    CUSTOM("Custom per string");

    /**
     * Six entries indexed by string, low to high. All are zero or negative, so strings are only
     * ever flattened.
     */
    companion object {
        /**
         * Mild, additive offsets (cents) for guitar-family instruments in standard E-A-D-G-B-E tuning,
         * index 0 = low E2 → index 5 = high E4.
         */
        val OPEN_CHORD_GUITAR = doubleArrayOf(0.0, 0.0, -1.0, -2.0, -3.0, -1.0)
    }
}
