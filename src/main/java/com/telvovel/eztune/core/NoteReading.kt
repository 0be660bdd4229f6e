package com.telvovel.eztune.core

/** A resolved tuner reading. */
data class NoteReading(
    /** Measured frequency in Hz. */
    val frequencyHz: Double,
    /** Nominal MIDI note the frequency was measured against. */
    val midi: Int,
    /** MIDI number for display after the transpose offset. */
    val displayMidi: Int,
    /** Effective target frequency in Hz (nominal pitch + temperament and extra cents). */
    val targetHz: Double,
    /** Deviation from the effective target in cents. */
    val cents: Double,
    /** Matched string index in a string preset; -1 for chromatic readings. */
    val stringIndex: Int = -1
)
