/*
 * Holds one pitch reading from the detector: frequency in Hz, clarity from 0 to 1, and the
 * buffer's RMS level in dB.
 */
package com.telvovel.eztune.core

data class PitchResult(val frequencyHz: Double, val clarity: Double, val rmsDb: Double)
