package com.telvovel.eztune.core

/**
 * All user preferences in one place.
 * Defaults: A4 = 440, equal temperament, chromatic, no sweetening.
 */
data class TunerSettings(
    val a4: Double = 440.0,
    val temperament: Temperament = Temperament.EQUAL,
    /** Pitch class the temperament is based at. */
    val temperamentRoot: Int = 0,
    val transposition: Int = 0,
    val flats: Boolean = false,
    val preset: TuningPreset = TuningPreset.CHROMATIC,
    val sweetening: Sweetening = Sweetening.OFF,
    /** Per-string offsets in cents, used only with [Sweetening.CUSTOM]. Indexed by string. */
    val customOffsets: DoubleArray = DoubleArray(6),
    /** The in-tune dead zone — how many cents counts as "close enough". */
    val inTuneCents: Double = 1.0
) {
    /** Curve offset, in cents, for string [index] under the active mode (0 when off). */
    fun stringOffset(index: Int): Double = when (sweetening) {
        Sweetening.OFF -> 0.0
        // The built-in curve applies only to six-string presets; other presets get no offset.
        Sweetening.OPEN_CHORD ->
            if (preset.strings.size == 6 && index in Sweetening.OPEN_CHORD_GUITAR.indices)
                Sweetening.OPEN_CHORD_GUITAR[index] else 0.0
        // An index past the end of customOffsets yields 0 rather than throwing.
        Sweetening.CUSTOM ->
            if (index in customOffsets.indices) customOffsets[index] else 0.0
    }

    /** Compares the offsets by content rather than by array identity. */
    override fun equals(other: Any?): Boolean =
        other is TunerSettings &&
            a4 == other.a4 &&
            temperament == other.temperament &&
            temperamentRoot == other.temperamentRoot &&
            transposition == other.transposition &&
            flats == other.flats &&
            preset == other.preset &&
            sweetening == other.sweetening &&
            customOffsets.contentEquals(other.customOffsets) &&
            inTuneCents == other.inTuneCents

    /**
     * Hashes only a subset of the fields equals compares, so equal settings still hash equal;
     * content hash matches contentEquals.
     */
    override fun hashCode(): Int =
        a4.hashCode() * 31 + temperament.hashCode() + preset.hashCode() * 7 +
            customOffsets.contentHashCode()
}
