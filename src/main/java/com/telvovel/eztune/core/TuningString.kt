package com.telvovel.eztune.core

/** One string of a tuning, as a MIDI note number. */
data class TuningString(val midi: Int) {
    /**
     * Defaults to flats = false, the same default as TunerSettings.flats.
     */
    fun label(flats: Boolean = false): String = NoteNames.full(midi, flats)
}
