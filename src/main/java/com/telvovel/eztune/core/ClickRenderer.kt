/*
 * Mixes click voices into successive output buffers, letting a click that starts late in one
 * buffer carry over into the next ones. Each call to render clears the buffer, turns every given
 * tick into a voice that holds its own read position, adds the voices in from each start frame at
 * the given gain and limits the sum to the range -1 to 1; the voice list lives between calls until
 * clear empties it.
 */
package com.telvovel.eztune.core

import kotlin.math.max

/** Sums active click voices into a render buffer with a master gain. */
class ClickRenderer(private val samples: (ClickLevel) -> FloatArray) {
    /**
     * pos is the next sample of data to play, so a voice cut off at a buffer's end resumes there
     * on the next call.
     */
    private class Voice(val data: FloatArray, var pos: Int, val startFrame: Long)

    private val voices = mutableListOf<Voice>()

    fun render(out: FloatArray, startFrame: Long, ticks: List<Tick>, gain: Float) {
        for (i in out.indices) out[i] = 0f

        for (tick in ticks) {
            voices.add(Voice(samples(tick.level), 0, tick.frame))
        }

        val bufEnd = startFrame + out.size

        val iter = voices.iterator()
        while (iter.hasNext()) {
            val voice = iter.next()

            // A voice from an earlier buffer clamps to index 0; with startFrame 1000, a 256-frame
            // buffer and a tick at 1100, copying starts at 100, plays 156 samples and continues
            // from index 0 next call.
            val copyStart = max(0L, voice.startFrame - startFrame).toInt()
            // A voice starting after this buffer stays in the list untouched until a later call
            // reaches its frame.
            if (voice.startFrame >= bufEnd) continue

            var i = copyStart
            while (i < out.size && voice.pos < voice.data.size) {
                out[i] += voice.data[voice.pos] * gain
                i += 1
                voice.pos += 1
            }

            if (voice.pos >= voice.data.size) iter.remove()
        }

        for (i in out.indices) {
            out[i] = out[i].coerceIn(-1f, 1f)
        }
    }

    fun clear() {
        voices.clear()
    }
}
