package com.telvovel.eztune.core

/**
 * A named tuning for one instrument: the notes of its strings, in the listed order.
 * An empty string list means chromatic.
 */
data class TuningPreset(val id: String, val label: String, val strings: List<TuningString>) {
    val isChromatic: Boolean
        get() = strings.isEmpty()

    companion object {
        val CHROMATIC = TuningPreset("chromatic", "Chromatic", emptyList())

        // Each name such as "E2" is parsed to a MIDI number.
        private fun s(vararg names: String) = names.map { TuningString(parseNote(it)) }

        val GUITAR = TuningPreset("guitar", "Guitar standard", s("E2", "A2", "D3", "G3", "B3", "E4"))
        val DROP_D = TuningPreset("drop_d", "Guitar drop D", s("D2", "A2", "D3", "G3", "B3", "E4"))
        val BASS4 = TuningPreset("bass4", "Bass 4-string", s("E1", "A1", "D2", "G2"))
        val BASS5 = TuningPreset("bass5", "Bass 5-string", s("B0", "E1", "A1", "D2", "G2"))
        // Re-entrant tuning: G4 sits above C4, so strings are not in pitch order.
        val UKULELE = TuningPreset("ukulele", "Ukulele (gCEA)", s("G4", "C4", "E4", "A4"))
        val VIOLIN = TuningPreset("violin", "Violin", s("G3", "D4", "A4", "E5"))
        val VIOLA = TuningPreset("viola", "Viola", s("C3", "G3", "D4", "A4"))
        val CELLO = TuningPreset("cello", "Cello", s("C2", "G2", "D3", "A3"))

        // Lookup and listing order. CHROMATIC is first and is also byId's fallback.
        val ALL = listOf(
            CHROMATIC, GUITAR, DROP_D, BASS4, BASS5, UKULELE,
            VIOLIN, VIOLA, CELLO
        )

        /** The preset with [id], or chromatic when none matches. */
        fun byId(id: String?): TuningPreset = ALL.firstOrNull { it.id == id } ?: CHROMATIC
    }
}
