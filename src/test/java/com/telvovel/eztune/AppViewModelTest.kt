/*
 * Calls the private onPitch by reflection with made-up detector results, so the reading's
 * smoothing is checked without a microphone; pitch() sends a frequency with clarity 0.95 by
 * default, or null for no result.
 */
package com.telvovel.eztune

import android.app.Application
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.telvovel.eztune.core.PitchResult
import com.telvovel.eztune.core.midiToHz
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.pow

/** The reading's smoothing rules, fed straight to the view model's pitch callback. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
    private val onPitch = AppViewModel::class.java
        .getDeclaredMethod("onPitch", PitchResult::class.java, Double::class.java).apply { isAccessible = true }

    private fun pitch(hz: Double?, clarity: Double = 0.95) {
        onPitch.invoke(vm, hz?.let { PitchResult(it, clarity, -20.0) }, -20.0)
    }

    @Test fun weakSignalKeepsTheLastReadingUntilTheDebounce() {
        pitch(440.0)
        SystemClock.sleep(300)
        pitch(440.0, clarity = 0.5)
        assertEquals(true, vm.reading.value.active)
        assertEquals("A", vm.reading.value.note)
        SystemClock.sleep(200)
        pitch(null)
        assertEquals(false, vm.reading.value.active)
    }

    @Test fun jumpOfOver40CentsRestartsTheMedianWindow() {
        // MIDI 70 is a semitone, 100 cents, above 440 Hz, so after the restart the reading is
        // exactly that pitch, not a median with the two A readings.
        pitch(440.0); pitch(440.0); pitch(midiToHz(70))
        assertEquals("A♯", vm.reading.value.note)
        assertEquals(midiToHz(70), vm.reading.value.hz, 1e-9)
    }

    @Test fun sameNoteIsSmoothedInCents() {
        val plus10 = 440.0 * 2.0.pow(10 / 1200.0)
        pitch(440.0); pitch(plus10)
        // Both values fit a step of 0.35 toward each new reading: 0 + 0.35 × 10 = 3.5, then 3.5 +
        // 0.35 × 6.5 = 5.775.
        assertEquals(3.5, vm.reading.value.cents, 1e-6)
        pitch(plus10)
        assertEquals(5.775, vm.reading.value.cents, 1e-6)
    }
}
