/*
 * Turns a metronome setting into click events by absolute frame, with each event carrying its
 * frame, beat number, position in the bar, subdivision and click level. Callers must call start
 * once before ticksBefore, which then walks the tick counter k forward and returns every tick
 * before the end frame, resuming from the same k on the next call. A new setting given to update
 * waits as pending and is applied inside ticksBefore, before any tick, once switching is allowed;
 * it then re-anchors the tick grid.
 */
package com.telvovel.eztune.core

import kotlin.math.roundToLong

/// Maps absolute frames to beat/sub-tick events given a config. Click times are computed as
/// anchor + round(k * interval) so the fractional frames-per-tick never accumulates drift.
///
/// Config changes are deferred until a beat boundary or until the frame floor derived from
/// the frames already rendered and the last beat.
class ClickScheduler(val sampleRate: Int) {

    private var cfg = MetronomeConfig()
    private var pending: MetronomeConfig? = null
    private var started = false
    private var anchor = 0L
    private var k = 0L
    /**
     * Beat number of tick k = 0 under the current anchor, so beat numbers keep counting across a
     * tempo change.
     */
    private var beatBase = 0L
    private var lastBeat = -1L
    private var lastBeatFrame = 0L
    private var interval = 0.0

    val config: MetronomeConfig get() = pending ?: cfg

    fun start(startFrame: Long, config: MetronomeConfig) {
        cfg = config
        pending = null
        anchor = startFrame
        k = 0L
        beatBase = 0L
        lastBeat = -1L
        lastBeatFrame = startFrame
        interval = MetronomeMath.framesPerTick(sampleRate, cfg.bpm, cfg.subdivision)
        started = true
    }

    fun update(config: MetronomeConfig) {
        // Only the latest pending setting is kept, and passing the active setting while one is
        // pending replaces it and so cancels the change.
        if (config == cfg && pending == null) return
        pending = config
    }

    /**
     * Rounding each tick from the anchor keeps drift away: with interval 8000.5, tick 3 lands at
     * anchor + 24002, from round(24001.5).
     */
    private fun frameOf(i: Long): Long = anchor + (i * interval).roundToLong()

    fun ticksBefore(endFrame: Long, renderedUpTo: Long): List<Tick> {
        check(started)
        val out = ArrayList<Tick>(4)
        while (true) {
            pending?.let { applyPending(it, renderedUpTo) }
            val per = cfg.subdivision.perBeat
            val frame = frameOf(k)
            if (frame >= endFrame) break
            val beat = beatBase + k / per
            val sub = (k % per).toInt()
            val bar = Math.floorMod(beat, cfg.timeSignature.beats.toLong()).toInt()
            out += Tick(frame, beat, bar, sub, MetronomeMath.level(bar, sub, cfg.accentFirst))
            if (sub == 0) {
                lastBeat = beat
                lastBeatFrame = frame
            }
            k++
        }
        return out
    }

    /**
     * Switching is allowed at a beat start or once the next tick reaches the floor; the floor is
     * the later of renderedUpTo and one new-tempo beat after the last beat, and it becomes the new
     * anchor.
     */
    private fun applyPending(p: MetronomeConfig, renderedUpTo: Long) {
        val per = cfg.subdivision.perBeat
        val beatFrames = MetronomeMath.framesPerBeat(sampleRate, p.bpm)
        val floor = if (lastBeat < 0) maxOf(anchor, renderedUpTo)
        else maxOf(renderedUpTo, lastBeatFrame + beatFrames.roundToLong())
        val nextFrame = frameOf(k)
        val canSwitch = (k % per == 0L) || nextFrame >= floor
        if (!canSwitch) return

        val barChanged = p.timeSignature != cfg.timeSignature
        val nextBeat = if (lastBeat < 0) 0L else lastBeat + 1
        cfg = p
        pending = null
        anchor = floor
        k = 0L
        if (barChanged) lastBeat = -1L
        // A time signature change restarts beat numbering at 0 so the bar begins fresh; otherwise
        // counting goes on from the beat after the last one.
        beatBase = if (barChanged) 0L else nextBeat
        interval = MetronomeMath.framesPerTick(sampleRate, p.bpm, p.subdivision)
    }
}
