package com.telvovel.eztune.core

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Monophonic pitch detection using the YIN algorithm, with two changes over the textbook implementation:
 *
 *  1. **FFT-based difference function** (`d_τ = E1 + E2 − 2·autocorr`), instead of the
 *     time-domain loop.
 *  2. A **large analysis window** (default 4096 samples).
 * Periodic notes use the first CMNDF dip below threshold (not the global min), so a strong
 * second-harmonic dip can't win.
 */
class PitchDetector(
    val sampleRate: Int,
    val bufferSize: Int = 4096,
    val minFrequency: Double = 27.0,
    val maxFrequency: Double = 4200.0,
    val threshold: Double = 0.12,
    val silenceDb: Double = -60.0,
) {
    /**
     * Floor of 2 keeps the lag range clear of 0 and 1. At 44100 Hz the default 4200 Hz ceiling
     * gives 44100 / 4200 = 10.
     */
    val minLag = max(2, (sampleRate / maxFrequency).toInt())
    /**
     * Two lags of headroom past the lowest period, capped at half the buffer. At 44100 Hz: 44100 /
     * 27 = 1633 + 2 = 1635, under 2048.
     */
    val maxLag = min((sampleRate / minFrequency).toInt() + 2, bufferSize / 2)
    /**
     * window + maxLag equals bufferSize, so prefix[tau + window] never reads past
     * prefix[bufferSize].
     */
    val window = bufferSize - maxLag

    // Scratch reused every detect() call.
    private val fftSize: Int = Integer.highestOneBit(bufferSize - 1) shl 1   // ≥ bufferSize, pow2
    private val fft = Fft(fftSize)
    private val aRe = DoubleArray(fftSize); private val aIm = DoubleArray(fftSize)
    private val bRe = DoubleArray(fftSize); private val bIm = DoubleArray(fftSize)
    private val prefix = DoubleArray(bufferSize + 1)
    val diff = DoubleArray(maxLag + 1)
    private val cmnd = DoubleArray(maxLag + 1)

    init {
        require(window >= maxLag / 2) { "bufferSize too small for minFrequency" }
    }

    /** [x] should contain at least [bufferSize] samples; uses the first [bufferSize]. Null = silence/no pitch. */
    fun detect(x: FloatArray): PitchResult? {
        // A shorter array throws IllegalArgumentException; extra samples past bufferSize are
        // ignored.
        require(x.size >= bufferSize)
        val n = bufferSize

        // --- mean-center (removes DC/bias) + RMS for the silence gate; the prefix sums of s²
        //     feed the difference function. ---
        var sum = 0.0
        for (i in 0 until n) sum += x[i]
        val mean = sum / n
        var eRms = 0.0
        // prefix[i] is the energy of the first i centered samples, so any span's energy is one
        // subtraction.
        prefix[0] = 0.0
        for (i in 0 until n) {
            val s = x[i] - mean; eRms += s * s
            prefix[i + 1] = prefix[i] + s * s
        }
        val rms = sqrt(eRms / bufferSize)
        // Floor stands in for log10(0), which would be negative infinity.
        val rmsDb = if (rms <= 1e-12) -240.0 else log10(rms) * 20.0
        // With the default -60 dB gate, an RMS below 0.001 is treated as silence.
        if (rmsDb < silenceDb) return null

        // --- autocorr[τ] = sum s[j]·s[j+τ] via FFT. ---
        java.util.Arrays.fill(aRe, 0.0); java.util.Arrays.fill(aIm, 0.0)
        java.util.Arrays.fill(bRe, 0.0); java.util.Arrays.fill(bIm, 0.0)
        for (i in 0 until window) aRe[i] = x[i] - mean   // the first `window` samples
        for (i in 0 until n) bRe[i] = x[i] - mean        // the full mean-centered buffer
        fft.transform(aRe, aIm); fft.transform(bRe, bIm)
        for (i in 0 until fftSize) {                                                // A · conj(B)
            val ar = aRe[i]; val ai = aIm[i]; val br = bRe[i]; val bi = bIm[i]
            // All four parts are read before bRe and bIm are overwritten in place.
            bRe[i] = ar * br + ai * bi; bIm[i] = ar * bi - ai * br
        }
        fft.transform(bRe, bIm, true)                                               // bRe[τ] = autocorr[τ]

        // --- d_τ = E1 + E2 − 2·autocorr ---
        val e1 = prefix[window]   // energy of the first `window` samples (the comparison window)
        for (tau in 0..maxLag) {
            val e2 = prefix[tau + window] - prefix[tau]
            // Rounding in E1 + E2 − 2·autocorr can go slightly negative, so it is clamped at 0.
            diff[tau] = max(0.0, e1 + e2 - 2.0 * bRe[tau])
        }

        // --- CMNDF ---
        cmnd[0] = 1.0
        var run = 0.0
        // cmnd[τ] = d[τ]·τ / Σd[1..τ]. An all-zero running sum yields 1 instead of 0/0.
        for (tau in 1..maxLag) { run += diff[tau]; cmnd[tau] = if (run <= 0.0) 1.0 else diff[tau] * tau / run }

        // First meaningful dip below threshold
        var tau = -1
        for (t in minLag until maxLag) {
            if (cmnd[t] < threshold) {
                // Slide from the first crossing down to the bottom of that dip.
                var best = t; while (best + 1 < maxLag && cmnd[best + 1] < cmnd[best]) best++
                tau = best; break
            }
        }
        if (tau < 0) {
            // No crossing, so take the global minimum, but only if it is below 0.45.
            var best = minLag; for (t in minLag until maxLag) if (cmnd[t] < cmnd[best]) best = t
            if (cmnd[best] > 0.45) return null
            tau = best
        }
        // A lower CMNDF at the chosen lag means a clearer pitch.
        val clarity = (1.0 - cmnd[tau]).coerceIn(0.0, 1.0)

        // --- parabolic interpolation around τ* for sub-sample precision ---
        var refined = tau + parabolicOffset(diff, tau)

        // --- refine τ* via its largest multiple within range: if d_τ has a consistent dip near
        //     k·τ*, the interpolated position of that dip divided by k gives a finer period. ---
        val kMax = floor((maxLag - 2) / refined).toInt()
        // Needs at least two periods in range. For example, refined = 100 and maxLag = 1635 give
        // kMax = 16, searching near lag 1600.
        if (kMax >= 2) {
            val centerK = (refined * kMax).roundToInt().coerceIn(2, maxLag - 1)
            var bestK = centerK
            // At most three downhill steps from the predicted multiple.
            for (r in 0 until 3) {
                when {
                    bestK - 1 >= 1 && diff[bestK - 1] < diff[bestK] -> bestK -= 1
                    bestK + 1 <= maxLag - 1 && diff[bestK + 1] < diff[bestK] -> bestK += 1
                    else -> break
                }
            }
            // With cmnd[tau] = 0.05: max(0.24, 0.17) = 0.24.
            val claimEvidence = max(threshold * 2, cmnd[tau] * 3 + 0.02)
            if (bestK in 2..(maxLag - 1) &&
                cmnd[bestK] < claimEvidence &&
                abs(bestK - refined * kMax) < 2.5
            ) {
                // Dividing by kMax shrinks the interpolation error by that factor too.
                refined = (bestK + parabolicOffset(diff, bestK)) / kMax
            }
        }

        val freq = sampleRate / refined
        // 3% tolerance, since refinement can nudge the lag slightly beyond minLag or maxLag.
        if (freq < minFrequency * 0.97 || freq > maxFrequency * 1.03) return null
        return PitchResult(freq, clarity, rmsDb)
    }

    /** Vertex offset (in samples) of a parabola through (tau-1, tau, tau+1). */
    private fun parabolicOffset(d: DoubleArray, tau: Int): Double {
        // Edge lags have no neighbour on one side, so there is no offset.
        if (tau <= 0 || tau >= d.size - 1) return 0.0
        val s0 = d[tau - 1]; val s1 = d[tau]; val s2 = d[tau + 1]
        val denom = s0 - 2 * s1 + s2
        // A flat or concave triple has no minimum vertex.
        if (denom <= 0) return 0.0
        // Limits the shift to one sample either way.
        return (0.5 * (s0 - s2) / denom).coerceIn(-1.0, 1.0)
    }
}
