package com.telvovel.eztune.core

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/// Synthesizes the four click voices procedurally into memory.
/// The tick volume is baked in here.
///
/// level scales pitch and level: ACCENT up + loud, BEAT mid, SUB lower + quietest.
object ClickSynth {

    fun make(sound: ClickSound, level: ClickLevel, sampleRate: Int): FloatArray {
        // The multiplier scales every base frequency. An ACCENT WOOD tone sits at 1650 Hz.
        val pitch = when (level) {
            ClickLevel.ACCENT -> 1.5
            ClickLevel.BEAT -> 1.0
            ClickLevel.SUB -> 0.8
        }
        val loud = when (level) {
            ClickLevel.ACCENT -> 1.0
            ClickLevel.BEAT -> 0.75
            ClickLevel.SUB -> 0.45
        }
        val ms = when (sound) {
            ClickSound.WOOD -> 60
            ClickSound.BEEP -> 45
            ClickSound.CLICK -> 12
            ClickSound.COWBELL -> 140
        }
        // Length in samples. WOOD at 48000 Hz is 60 * 48000 / 1000 = 2880.
        val n = ms * sampleRate / 1000
        val out = FloatArray(n)
        var lp = 0.0
        // Reseeded on every make call, so identical arguments give identical samples.
        var noise = 625341585L // fixed seed → deterministic clicks

        fun rnd(): Double {
            noise = noise * 6364136223846793005L + 1442695040888963407L
            return (noise ushr 33).toDouble() / (1L shl 30) - 1.0
        }

        // Square wave: +1 for the first half of each cycle, -1 for the second.
        fun sq(phase: Double): Double = if (phase - floor(phase) < 0.5) 1.0 else -1.0

        for (i in 0 until n) {
            val t = i.toDouble() / sampleRate
            // At 48000 Hz the ramp spans 38.4 samples.
            val env = min(1.0, i / (sampleRate * 0.0008)) // 0.8 ms anti-click fade-in
            val v = when (sound) {
                ClickSound.WOOD -> {
                    // Woodblock: two slightly inharmonic tones + a short noise tap.
                    val f = 1100.0 * pitch
                    val tone = sin(2 * PI * f * t) * 0.8 + sin(2 * PI * f * 2.7 * t) * 0.25
                    tone * exp(-t * 70) + rnd() * 0.3 * exp(-t * 400)
                }
                ClickSound.BEEP -> {
                    // Soft sine ping with a clean ~40 ms tail.
                    val f = 1000.0 * pitch
                    // A hard cut at 40 ms. The buffer is 45 ms, so the last 5 ms stay silent.
                    val tail = if (t > 0.040) 0.0 else 1.0
                    sin(2 * PI * f * t) * exp(-t * 40) * tail
                }
                ClickSound.CLICK -> {
                    // Noise tick: white noise minus its one-pole lowpass.
                    val hp = rnd() - lp
                    lp += 0.30 * hp
                    hp * exp(-t * 600) * 1.4
                }
                ClickSound.COWBELL -> {
                    // Two square-ish tones (metallic bell).
                    val body = (sq(560.0 * pitch * t) + sq(845.0 * pitch * t)) * 0.35
                    body * exp(-t * 25)
                }
            }
            // Loudness is applied after the envelope, then clamped to the float range the renderer
            // mixes in.
            out[i] = (v * env * loud).toFloat().coerceIn(-1f, 1f)
        }
        return out
    }
}
