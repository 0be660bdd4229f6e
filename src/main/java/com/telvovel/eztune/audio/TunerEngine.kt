package com.telvovel.eztune.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import android.util.Log
import com.telvovel.eztune.core.PitchDetector
import com.telvovel.eztune.core.PitchResult
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * Live microphone input → [PitchDetector] → results on a background thread.
 *
 * Audio source is picked by priority:
 *   1. [MediaRecorder.AudioSource.UNPROCESSED] — raw, no AGC / noise suppression / echo cancel.
 *      Only used when the device advertises support.
 *   2. [MediaRecorder.AudioSource.VOICE_RECOGNITION] — minimal processing fallback.
 *   3. [MediaRecorder.AudioSource.MIC] — last resort.
 *
 * No amplitude gate: every analysed frame is reported together with its level.
 */
class TunerEngine(
    private val context: Context,
    private val onResult: (pitch: PitchResult?, levelDb: Double) -> Unit,
) {
    @Volatile var isRunning = false; private set
    @Volatile var sourceName = ""; private set
    @Volatile var sampleRate = 0; private set
    @Volatile var lastError: String? = null; private set

    private var thread: Thread? = null

    fun start() {
        // A second start while running is ignored, so only one capture thread exists at a time.
        if (isRunning) return
        isRunning = true
        lastError = null
        thread = Thread({ loop() }, "EzTune-mic").also { it.start() }
    }

    fun stop() {
        isRunning = false
        // Waits at most 500 ms. The loop exits after its current read returns, so the thread can
        // outlive this call briefly.
        thread?.join(500)
        thread = null
    }

    /**
     * Tries audio sources in priority order and returns the first AudioRecord that actually
     * initialised on a legit rate. Read-back `state == STATE_INITIALIZED` and a non-zero min
     * buffer is required.
     */
    private fun openRecord(): AudioRecord? {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val unprocessedSupported =
            am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"

        val candidates = buildList<Pair<Int, String>> {
            if (unprocessedSupported) add(MediaRecorder.AudioSource.UNPROCESSED to "unprocessed")
            add(MediaRecorder.AudioSource.VOICE_RECOGNITION to "voice-recognition (minimal processing)")
            add(MediaRecorder.AudioSource.MIC to "mic")
        }
        // Try 48k first, then 44.1k.
        for (rate in intArrayOf(48_000, 44_100)) {
            for ((srcId, srcLabel) in candidates) {
                val minBuf = AudioRecord.getMinBufferSize(
                    rate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                if (minBuf <= 0) continue
                val rec = try {
                    AudioRecord(
                        srcId, rate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        max(minBuf, 16384)
                    )
                } catch (e: Exception) {
                    null
                }
                // A constructed AudioRecord can still be uninitialised, so it is released and the
                // next candidate is tried.
                if (rec != null && rec.state == AudioRecord.STATE_INITIALIZED) {
                    // Set before returning so loop() builds the PitchDetector with the rate that
                    // actually opened.
                    sampleRate = rate
                    sourceName = srcLabel
                    return rec
                }
                rec?.release()
            }
        }
        return null
    }

    private fun loop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        val record = openRecord()
        if (record == null) {
            lastError = "Couldn't open the microphone"
            isRunning = false
            // Listeners still get one callback on failure: a null pitch at the -120 dB floor.
            onResult(null, -120.0)
            return
        }

        val detector = PitchDetector(sampleRate)
        val window = detector.bufferSize
        val buffer = FloatArray(window)
        val read = ShortArray(1024)
        var filled = 0

        try {
            record.startRecording()
            while (isRunning) {
                val n = record.read(read, 0, read.size)
                // A zero-length read is retried. A negative value is an error code and ends the
                // loop.
                if (n <= 0) {
                    if (n < 0) {
                        lastError = "Microphone read error $n"
                        break
                    }
                    continue
                }
                // Sliding window: the oldest n samples are dropped, and the new ones are appended
                // scaled to [-1, 1). This assumes window >= 1024.
                val shift = window - n
                System.arraycopy(buffer, n, buffer, 0, shift)
                for (i in 0 until n) buffer[shift + i] = read[i] / 32768f
                filled = min(window, filled + n)
                // No detection until the first full window has been collected.
                if (filled < window) continue

                val res = try {
                    detector.detect(buffer)
                } catch (e: Exception) {
                    Log.w("EzTune", "detect", e); null
                }

                // Approximate display level from the most recent 1024 samples.
                var sum = 0.0
                // The level always covers the newest 1024 samples, not just the n read. A constant
                // 0.1 gives a mean square of 0.01, which is -20 dB.
                for (i in (window - read.size) until window) {
                    val s = buffer[i]; sum += (s * s).toDouble()
                }
                val db = if (sum <= 0.0) -120.0 else 10 * log10(sum / read.size)

                onResult(res, db)
            }
        } catch (e: Exception) {
            lastError = e.message ?: "Microphone error"
        } finally {
            // stop() may throw if recording never started. release() and the state reset still
            // run.
            runCatching { record.stop() }
            record.release()
            isRunning = false
            // A failed read or capture gets the same final callback as a failure to open.
            if (lastError != null) onResult(null, -120.0)
        }
    }
}
