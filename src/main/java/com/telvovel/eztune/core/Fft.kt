/*
 * Computes in-place forward and inverse discrete Fourier transforms on power-of-two lengths. The
 * constructor rejects other sizes and builds cosine and negative-sine tables for half the size
 * plus a bit-reversal index table; transform uses them to reorder the input and then run the
 * butterfly stages. Both arrays given to transform must hold at least size values.
 */
package com.telvovel.eztune.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Iterative radix-2 Cooley–Tukey FFT over double precision.
 *
 * Operates on separate real and imaginary arrays of length size.
 */
class Fft(val size: Int) {

    private val cosT: DoubleArray
    private val sinT: DoubleArray
    private val rev: IntArray

    init {
        require(size >= 2 && (size and (size - 1)) == 0) { "FFT size must be a power of two" }
        cosT = DoubleArray(size / 2) { cos(2.0 * PI * it / size) }
        sinT = DoubleArray(size / 2) { sin(-2.0 * PI * it / size) }
        // Bit count of an index, from the trailing zeros of a power of two: size 8 gives 3.
        val bits = Integer.numberOfTrailingZeros(size)
        // rev maps each index to its bits reversed; with size 8, index 1 (001) maps to 4 (100) and
        // 3 (011) to 6 (110).
        rev = IntArray(size) {
            var x = it; var r = 0
            repeat(bits) { r = (r shl 1) or (x and 1); x = x ushr 1 }
            r
        }
    }

    /** In-place complex FFT. `inverse=true` computes the inverse, scaled by 1/size. */
    fun transform(re: DoubleArray, im: DoubleArray, inverse: Boolean = false) {
        // Bit-reversal permutation.
        for (i in 0 until size) {
            val j = rev[i]
            // Swapping only when j exceeds i handles each pair once; a second swap would undo the
            // first.
            if (j > i) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        val sign = if (inverse) -1.0 else 1.0
        while (len <= size) {
            val half = len / 2
            // step spaces the twiddle lookups so stage len uses angles 2πk/len: size 8, len 2
            // reads only entry 0, while len 8 reads entries 0 to 3.
            val step = size / len
            var i = 0
            while (i < size) {
                var tw = 0
                for (k in 0 until half) {
                    val wr = cosT[tw]
                    // Flipping the sine sign conjugates the twiddles, which gives the inverse
                    // transform.
                    val wi = sinT[tw] * sign
                    val a = i + k
                    val b = a + half
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr; im[b] = im[a] - ti
                    re[a] += tr; im[a] += ti
                    tw += step
                }
                i += len
            }
            len = len shl 1
        }
        if (inverse) {
            val s = 1.0 / size
            for (i in 0 until size) { re[i] *= s; im[i] *= s }
        }
    }
}
