/*
 * Stores tuner, metronome and general app settings in one private SharedPreferences file, one key
 * per field. Each load method reads every key with a default and clamps or validates it, so
 * missing or corrupt entries still produce a usable config. Each save method writes the same keys
 * in a single edit block. Enums are saved by name and read back through enumOr. Load and save must
 * use identical key strings, or saved values are ignored on the next load.
 */
package com.telvovel.eztune.data

import android.content.Context
import androidx.core.content.edit
import com.telvovel.eztune.core.ClickSound
import com.telvovel.eztune.core.MetronomeConfig
import com.telvovel.eztune.core.Subdivision
import com.telvovel.eztune.core.Sweetening
import com.telvovel.eztune.core.Temperament
import com.telvovel.eztune.core.TimeSignature
import com.telvovel.eztune.core.TunerSettings
import com.telvovel.eztune.core.TuningPreset

/**
 * Persists the user-adjustable tuner, metronome and app settings in
 * SharedPreferences.
 */
class Prefs(context: Context) {

    private val p = context.getSharedPreferences("eztune", Context.MODE_PRIVATE)

    /**
     * Out-of-range values are clamped, so a stored a4 of 500 reads back as 466 and a tempRoot of
     * 14 reads as 11. The keys custom0 through custom5 read as 0 when absent.
     */
    fun loadTuner(): TunerSettings = TunerSettings(
        a4 = p.getFloat("a4", 440f).toDouble().coerceIn(A4_MIN, A4_MAX),
        temperament = enumOr<Temperament>(p.getString("temperament", null), Temperament.EQUAL),
        temperamentRoot = p.getInt("tempRoot", 0).coerceIn(0, 11),
        transposition = p.getInt("transpose", 0).coerceIn(-12, 12),
        flats = p.getBoolean("flats", false),
        preset = TuningPreset.byId(p.getString("preset", null)),
        sweetening = enumOr<Sweetening>(p.getString("sweeten", null), Sweetening.OFF),
        customOffsets = DoubleArray(6) { p.getFloat("custom$it", 0f).toDouble() },
        inTuneCents = p.getFloat("inTune", 1f).toDouble(),
    )

    /**
     * Doubles are narrowed to Float, so reloaded values keep only float precision. Each custom
     * offset is written under its own indexed key.
     */
    fun saveTuner(s: TunerSettings) = p.edit {
        putFloat("a4", s.a4.toFloat())
        putString("temperament", s.temperament.name)
        putInt("tempRoot", s.temperamentRoot)
        putInt("transpose", s.transposition)
        putBoolean("flats", s.flats)
        putString("preset", s.preset.id)
        putString("sweeten", s.sweetening.name)
        s.customOffsets.forEachIndexed { i, v -> putFloat("custom$i", v.toFloat()) }
        putFloat("inTune", s.inTuneCents.toFloat())
    }

    fun loadMetronome(): MetronomeConfig = MetronomeConfig(
        bpm = MetronomeConfig.clampBpm(p.getFloat("bpm", 120f).toDouble()),
        timeSignature = TimeSignature.parse(p.getString("timesig", "4/4")),
        subdivision = enumOr<Subdivision>(p.getString("subdiv", null), Subdivision.QUARTER),
        accentFirst = p.getBoolean("accent", true),
    )

    fun saveMetronome(c: MetronomeConfig) = p.edit {
        putFloat("bpm", c.bpm.toFloat())
        // This toString form must round-trip through TimeSignature.parse in loadMetronome.
        putString("timesig", c.timeSignature.toString())
        putString("subdiv", c.subdivision.name)
        putBoolean("accent", c.accentFirst)
    }

    var sound: ClickSound
        get() = enumOr<ClickSound>(p.getString("sound", null), ClickSound.WOOD)
        set(v) = p.edit { putString("sound", v.name) }

    /**
     * Reads are clamped to 0..1, so a stored 1.5 reads as 1.0, while the setter stores v
     * unchanged.
     */
    var volume: Float
        get() = p.getFloat("volume", 0.8f).coerceIn(0f, 1f)
        set(v) = p.edit { putFloat("volume", v) }

    var micAsked: Boolean
        get() = p.getBoolean("micAsked", false)
        set(v) = p.edit { putBoolean("micAsked", v) }

    var notifAsked: Boolean
        get() = p.getBoolean("notifAsked", false)
        set(v) = p.edit { putBoolean("notifAsked", v) }

    companion object {
        const val A4_MIN = 415.0
        const val A4_MAX = 466.0

        /**
         * A null name returns def. An unknown name makes enumValueOf throw, and runCatching turns
         * that into def, so "EQUAL" gives Temperament.EQUAL and "foo" gives def. reified is what
         * lets enumValueOf resolve E at the call site.
         */
        inline fun <reified E : Enum<E>> enumOr(name: String?, def: E): E =
            runCatching { name?.let { enumValueOf<E>(it) } ?: def }.getOrDefault(def)
    }
}
