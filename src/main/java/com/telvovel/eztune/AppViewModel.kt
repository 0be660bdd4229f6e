/*
 * Holds the tuner and metronome state that the UI reads, and saves changes through Prefs as they
 * are applied. Microphone results reach onPitch through the TunerEngine callback. onPitch drops
 * weak frames, median-filters frequency over up to three samples, maps it to a note with
 * NoteMath.read, smooths the cents and publishes a TunerReading. Metronome config lives in
 * MetronomeEngine, which init seeds from saved prefs before later calls forward changes.
 * startTuner and stopTuner bracket microphone use, and onCleared stops the engine.
 */
package com.telvovel.eztune

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import com.telvovel.eztune.audio.MetronomeEngine
import com.telvovel.eztune.audio.TunerEngine
import com.telvovel.eztune.core.ClickSound
import com.telvovel.eztune.core.MetronomeConfig
import com.telvovel.eztune.core.NoteMath
import com.telvovel.eztune.core.NoteNames
import com.telvovel.eztune.core.PitchResult
import com.telvovel.eztune.core.TapTempo
import com.telvovel.eztune.core.TunerSettings
import com.telvovel.eztune.core.centsBetween
import com.telvovel.eztune.data.Prefs
import com.telvovel.eztune.ui.TunerReading
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.abs

class AppViewModel(app: Application) : AndroidViewModel(app) {

    // ---- persisted settings ----
    val prefs = Prefs(app)

    private val _settings = MutableStateFlow(prefs.loadTuner())
    val settings: StateFlow<TunerSettings> = _settings

    private val _reading = MutableStateFlow(TunerReading.EMPTY)
    val reading: StateFlow<TunerReading> = _reading

    private val _locked = MutableStateFlow(-1)          // -1 = auto, else string index
    val lockedString: StateFlow<Int> = _locked

    private val _micError = MutableStateFlow<String?>(null)
    val micError: StateFlow<String?> = _micError

    // metronome state mirrored for the UI
    val sound = MutableStateFlow(prefs.sound)
    val volume = MutableStateFlow(prefs.volume)

    private val tap = TapTempo()

    init {
        MetronomeEngine.setConfig(prefs.loadMetronome())
        MetronomeEngine.setSound(sound.value)
        MetronomeEngine.setVolume(volume.value)
    }

    // ---- smoothing ----
    private val history = ArrayDeque<Double>()          // raw frequency window (~3)
    /**
     * Needle value in cents. It blends toward new readings only while the same note stays active.
     */
    private var smoothCents = 0.0
    private var lastMidi = -1
    /**
     * Elapsed-realtime millis of the last accepted frame. Because it starts at 0, early weak
     * frames mark the reading inactive at once.
     */
    private var lastGoodAt = 0L

    private val engine = TunerEngine(
        context = app,
        onResult = { res, db -> onPitch(res, db) },
    )

    fun startTuner() {
        _micError.value = null
        engine.start()
    }

    fun stopTuner() {
        engine.stop()
        _reading.value = TunerReading.EMPTY
        // Emptying the window means the next median starts only from fresh frequencies.
        history.clear()
    }

    private fun onPitch(r: PitchResult?, db: Double) {
        // Copies any engine error on every callback. Only startTuner clears it.
        engine.lastError?.let { _micError.value = it }
        val now = SystemClock.elapsedRealtime()
        val s = _settings.value

        // Reject weak / no signal.
        val good = r != null && r.clarity >= 0.80
        if (!good) {
            // Debounce example: a weak frame 300 ms after the last good one only updates the
            // level, while one at 500 ms also marks the reading inactive and empties the window.
            if (now - lastGoodAt > 450L) {
                // signal lost: soft-clear after debounce
                _reading.value = _reading.value.copy(active = false, levelDb = db)
                history.clear()
            } else {
                _reading.value = _reading.value.copy(levelDb = db)
            }
            return
        }

        // Octave / jump stability stays in the raw-frequency window.
        if (history.isNotEmpty()) {
            val prev = history.last()
            // A jump over 40 cents, such as an octave of 1200 cents, restarts the window so old
            // pitches don't pull the median.
            if (abs(centsBetween(r!!.frequencyHz, prev)) > 40.0) history.clear()
        }
        history.addLast(r!!.frequencyHz)
        while (history.size > 3) history.removeFirst()
        // Index size/2 gives 0, 1, 1 for sizes 1, 2, 3. For example, [440, 452, 441] sorts to
        // [440, 441, 452] and yields 441.
        val freq = history.sorted()[history.size / 2]   // median filter

        val read = NoteMath.read(freq, s, _locked.value)

        // Smoothing happens in the cents domain (linear), so small on-note
        // wobble stays a small cents delta and the needle only swings on real drift.
        smoothCents = if (read.midi == lastMidi && _reading.value.active) {
            // Example: smoothCents 0 with a reading of 10 gives 3.5, and a second reading of 10
            // gives 5.775.
            smoothCents + 0.35 * (read.cents - smoothCents)   // lower alpha = steadier
        } else {
            read.cents                                        // fresh note → snap, no ramp
        }

        lastMidi = read.midi
        lastGoodAt = now

        _reading.value = TunerReading(
            active = true,
            note = NoteNames.name(read.displayMidi, s.flats),
            octave = NoteNames.octave(read.displayMidi),
            cents = smoothCents,
            hz = freq,
            targetHz = read.targetHz,
            stringIndex = read.stringIndex,
            levelDb = db,
        )
    }

    fun updateSettings(transform: (TunerSettings) -> TunerSettings) {
        // The transform receives the current value, and the result is saved immediately.
        val next = transform(_settings.value)
        _settings.value = next
        prefs.saveTuner(next)
        // locked string index may no longer be valid for a new preset
        if (_locked.value >= next.preset.strings.size) _locked.value = -1
    }

    fun lockString(i: Int) {
        _locked.value = if (_locked.value == i) -1 else i   // tap again to unlock
    }

    // ---- metronome ----
    fun setMetronome(transform: (MetronomeConfig) -> MetronomeConfig) {
        // Starts from the engine's current config, not a local copy.
        val next = transform(MetronomeEngine.config.value)
        MetronomeEngine.setConfig(next)
        prefs.saveMetronome(next)
    }

    fun tapTempo() {
        // A null tap result leaves the tempo unchanged. Otherwise bpm is rounded to one decimal,
        // so 120.46 becomes 1205 after scaling and rounding, then 120.5.
        tap.tap(SystemClock.elapsedRealtime())?.let { bpm -> setMetronome { it.copy(bpm = Math.round(bpm * 10) / 10.0) } }
    }

    /**
     * Updates the UI flow, prefs and engine in that order. setVolume below follows the same order.
     */
    fun setSound(s: ClickSound) { sound.value = s; prefs.sound = s; MetronomeEngine.setSound(s) }
    fun setVolume(v: Float) { volume.value = v; prefs.volume = v; MetronomeEngine.setVolume(v) }

    override fun onCleared() {
        engine.stop()
    }
}
