/*
 * Plays the metronome on its own thread. start() spawns a loop that renders 1024-frame buffers of
 * 48 kHz mono clicks, writes them as 16-bit PCM to a streaming AudioTrack, keeps itself about two
 * buffers ahead of the wall clock and publishes each tick once the playback head passes it. The UI
 * and the service read config, playing and tick; sound and volume are volatile and read once per
 * buffer. stop() clears the playing flag, which ends the loop, and the loop's finally block
 * releases the track.
 */
package com.telvovel.eztune.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import com.telvovel.eztune.core.ClickLevel
import com.telvovel.eztune.core.ClickRenderer
import com.telvovel.eztune.core.ClickScheduler
import com.telvovel.eztune.core.ClickSound
import com.telvovel.eztune.core.ClickSynth
import com.telvovel.eztune.core.MetronomeConfig
import com.telvovel.eztune.core.Tick
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

/**
 * The metronome's audio engine: [ClickScheduler] places the ticks of each buffer, [ClickRenderer]
 * mixes the [ClickSynth] voices, and a background thread streams them to an [AudioTrack].
 */
object MetronomeEngine {
    const val SAMPLE_RATE = 48_000
    private const val FRAMES = 1024

    private val _config = MutableStateFlow(MetronomeConfig())
    val config: StateFlow<MetronomeConfig> = _config

    private val _playing = MutableStateFlow(false)
    val playing: StateFlow<Boolean> = _playing

    /** The tick whose click is playing now; null while stopped. */
    private val _tick = MutableStateFlow<Tick?>(null)
    val tick: StateFlow<Tick?> = _tick

    /**
     * Written from the UI thread and read by the audio thread, so a change is heard from the next
     * buffer on.
     */
    @Volatile private var sound = ClickSound.WOOD
    @Volatile private var volume = 0.8f
    private var thread: Thread? = null

    // Each voice is synthesised once per sound and level.
    private val samples = HashMap<Pair<ClickSound, ClickLevel>, FloatArray>()

    fun setConfig(c: MetronomeConfig) { _config.value = c }
    fun setSound(s: ClickSound) { sound = s }
    fun setVolume(v: Float) { volume = v }

    @Synchronized fun start() {
        if (_playing.value) return
        _playing.value = true
        thread = Thread({ loop() }, "EzTune-click").also { it.start() }
    }

    @Synchronized fun stop() {
        _playing.value = false
        // Waits at most 500 ms for the loop to see the cleared flag and release the track.
        thread?.join(500)
        thread = null
        // Cleared after the join; publish() checks the playing flag, so a last pass of the loop
        // can't set it again.
        _tick.value = null
    }

    private fun voice(level: ClickLevel): FloatArray = synchronized(samples) {
        // Read once so the cache key and the synthesised voice are for the same sound; getOrPut
        // makes each sound and level pair at most once.
        val s = sound
        samples.getOrPut(s to level) { ClickSynth.make(s, level, SAMPLE_RATE) }
    }

    private fun loop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(max(minBuf, FRAMES * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        val scheduler = ClickScheduler(SAMPLE_RATE).apply { start(0L, _config.value) }
        val renderer = ClickRenderer(::voice)
        val out = FloatArray(FRAMES)
        val bytes = ByteBuffer.allocateDirect(FRAMES * 2).order(ByteOrder.nativeOrder())
        val queued = ArrayDeque<Tick>()
        var rendered = 0L
        val t0 = System.nanoTime()
        try {
            track.play()
            while (_playing.value) {
                scheduler.update(_config.value)
                val ticks = scheduler.ticksBefore(rendered + FRAMES, rendered)
                renderer.render(out, rendered, ticks, volume)
                bytes.clear()
                for (v in out) bytes.putShort((v * Short.MAX_VALUE).toInt().toShort())
                bytes.flip()
                val n = track.write(bytes, FRAMES * 2, AudioTrack.WRITE_BLOCKING)
                // A negative result is an error code; breaking goes to the finally block, which
                // also sets playing to false.
                if (n < 0) break
                rendered += FRAMES
                // Queued only after the write, so each is matched against the head position of
                // audio the track already holds.
                queued.addAll(ticks)
                // A blocking write keeps the output at most one track buffer ahead; where writes
                // return at once, the loop waits so that no more than a buffer is ahead of the clock.
                while (_playing.value && rendered - (System.nanoTime() - t0) * SAMPLE_RATE / 1_000_000_000L > FRAMES * 2) {
                    publish(queued, track.playbackHeadPosition.toLong())
                    Thread.sleep(5)
                }
                publish(queued, track.playbackHeadPosition.toLong())
            }
        } finally {
            runCatching { track.pause(); track.flush() }
            track.release()
            renderer.clear()
            _playing.value = false
        }
    }

    /** Publishes the newest tick whose click has reached the output. */
    private fun publish(queued: ArrayDeque<Tick>, played: Long) {
        var last: Tick? = null
        // Drains every tick the head has passed and keeps only the newest: queued frames 0 and 24
        // 000 with the head at 30 000 publish the tick at 24 000.
        while (queued.isNotEmpty() && queued.first().frame <= played) last = queued.removeFirst()
        if (last != null && _playing.value) _tick.value = last
    }
}
