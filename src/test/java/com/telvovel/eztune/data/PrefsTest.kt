/*
 * Checks Prefs against the "eztune" shared preferences file: values written directly under its
 * keys that are out of range or unknown must load clamped or as defaults, and saved tuner,
 * metronome and click sound settings must read back equal through a fresh Prefs instance, proving
 * they come from storage rather than from the object that wrote them.
 */
package com.telvovel.eztune.data

import android.content.Context
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.telvovel.eztune.core.ClickSound
import com.telvovel.eztune.core.MetronomeConfig
import com.telvovel.eztune.core.Subdivision
import com.telvovel.eztune.core.Sweetening
import com.telvovel.eztune.core.Temperament
import com.telvovel.eztune.core.TimeSignature
import com.telvovel.eztune.core.TunerSettings
import com.telvovel.eztune.core.TuningPreset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun storedValuesOutOfRangeOrUnknownLoadClampedOrDefault() {
        ctx.getSharedPreferences("eztune", Context.MODE_PRIVATE).edit {
            putFloat("a4", 500f); putString("temperament", "BOGUS"); putInt("tempRoot", 15)
            putInt("transpose", -20); putString("preset", "banjo"); putString("sweeten", "x")
            putFloat("bpm", 1000f); putString("timesig", "9/7"); putString("subdiv", "x")
            putString("sound", "GONG"); putFloat("volume", 2f)
        }
        val p = Prefs(ctx)
        assertEquals(
            TunerSettings(a4 = 466.0, temperamentRoot = 11, transposition = -12),
            p.loadTuner(),
        )
        // A bpm of 1000 clamps to 300, and the invalid 9/7 and unknown subdivision fall back to
        // defaults.
        assertEquals(MetronomeConfig(bpm = 300.0), p.loadMetronome())
        assertEquals(ClickSound.WOOD, p.sound)
        assertEquals(1f, p.volume, 0f)
    }

    @Test fun settingsRoundTrip() {
        val t = TunerSettings(
            a4 = 432.0, temperament = Temperament.VALLOTTI, temperamentRoot = 7, transposition = 2,
            flats = true, preset = TuningPreset.CELLO, sweetening = Sweetening.CUSTOM,
            customOffsets = doubleArrayOf(1.5, -2.0, 0.0, 0.0, 0.0, 3.0), inTuneCents = 5.0,
        )
        val m = MetronomeConfig(88.5, TimeSignature(6, 8), Subdivision.TRIPLET, false)
        Prefs(ctx).apply { saveTuner(t); saveMetronome(m); sound = ClickSound.COWBELL }
        // A new instance reads everything back from storage, so nothing held by the writer can
        // make the checks pass.
        val p = Prefs(ctx)
        assertEquals(t, p.loadTuner())
        assertEquals(m, p.loadMetronome())
        assertEquals(ClickSound.COWBELL, p.sound)
    }
}
