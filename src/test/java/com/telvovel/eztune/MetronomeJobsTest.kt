/*
 * Runs MainActivity under Robolectric on the Metronome tab and checks the metronome end to end.
 * Every byte the engine writes to the shadow AudioTrack is recorded, decoded into 16-bit samples
 * and scanned for click onsets, so timing is measured in frames of the real output. Other tests
 * work the controls, open a fresh activity to see the choices kept, and run the service by hand
 * from the intent it was started with.
 */
package com.telvovel.eztune

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.telvovel.eztune.audio.MetronomeEngine
import com.telvovel.eztune.audio.MetronomeService
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/** The metronome's jobs, from the Metronome tab of MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MetronomeJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Written by the audio thread through the listener and read by the test thread, so both sides
     * lock it.
     */
    private val played = ByteArrayOutputStream()

    private val scenarios = ArrayList<ActivityScenario<MainActivity>>()

    private fun launch() = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "metronome")).also { scenarios += it }

    private fun record() = ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> synchronized(played) { played.write(bytes) } }

    private fun samples(): ShortArray = synchronized(played) { played.toByteArray() }.let { b ->
        ShortArray(b.size / 2).also { ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    }

    /** Frames where a click starts (after 2000 quiet frames), with each click's peak. */
    private fun clicks(s: ShortArray): List<Pair<Int, Int>> {
        val out = ArrayList<Pair<Int, Int>>()
        // Starts at 2000 so a click at frame 0 counts; any sample over 500 resets the quiet count,
        // so one click's ringing yields a single onset.
        var quiet = 2000
        for (i in s.indices) {
            if (abs(s[i].toInt()) > 500) {
                if (quiet >= 2000) out += i to (i until minOf(s.size, i + 2000)).maxOf { abs(s[it].toInt()) }
                quiet = 0
            } else quiet++
        }
        return out
    }

    @Before fun setUp() {
        rule.mainClock.autoAdvance = false
        // Each test then gets a view model built on its own Application.
        forgetViewModelFactory()
    }

    @After fun tearDown() {
        scenarios.forEach { it.close() }
        // The engine is a process-wide singleton, so it is stopped here or its thread would
        // outlive the test.
        MetronomeEngine.stop()
        ShadowAudioTrack.resetTest()
    }

    @Test fun startPlaysAccentedClicksOneBeatApartAndStopEndsThem() {
        record()
        launch()
        rule.click("Start")
        // At 120 BPM a beat is 48 000 × 60 / 120 = 24 000 frames, so over 60 000 samples hold at
        // least three clicks.
        rule.waitUntil(10_000) { samples().size > 60_000 }
        rule.click("Stop")
        rule.waitUntil(2_000) { !MetronomeEngine.playing.value }
        val c = clicks(samples())
        // Rounds each onset to the nearest 100 frames: 24 030 becomes 24 000.
        assertEquals(listOf(0, 24_000, 48_000), c.take(3).map { (it.first + 50) / 100 * 100 })
        assertEquals(24_000, c[2].first - c[1].first)
        // The first beat of the bar is accented: its peak must exceed 1.2 times the second beat's.
        assertTrue(c[0].second > c[1].second * 1.2)
        rule.waitFor("Start")
        val n = samples().size
        // No bytes reach the track in the 200 ms after Stop, so the audio thread has really ended.
        Thread.sleep(200)
        assertEquals(n, samples().size)
    }

    @Test fun tempoChangeWhilePlayingMovesTheNextBeats() {
        record()
        launch()
        rule.click("Start")
        rule.waitUntil(10_000) { clicks(samples()).size >= 2 }
        repeat(6) { rule.click("+5") }
        rule.waitUntil(10_000) { clicks(samples()).size >= 6 }
        val c = clicks(samples()).map { it.first }
        // 150 BPM: 19200 frames a beat from the change on.
        assertEquals(19_200.0, (c[5] - c[4]).toDouble(), 5.0)
    }

    @Test fun controlsChangeTheMetronomeAndAreKeptAcrossANewActivity() {
        launch().use {
            // From 120: +5 then −1 gives 124.
            rule.click("+5")
            rule.click("−1")
            rule.waitFor("124")
            rule.click("Tap tempo")
            // Two taps 500 ms apart give 60 000 / 500 = 120 BPM.
            SystemClock.sleep(500)
            rule.click("Tap tempo")
            rule.waitFor("120")
            rule.click("6/8")
            rule.click("+")
            rule.waitFor("BPM · Allegro · 7/8")
            rule.click("♫")
            rule.onNode(isToggleable()).performClick()
            rule.mainClock.advanceTimeByFrame()
            rule.click("Bell")
            // The second node with SetProgress; set to half, it reads as 50%.
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            rule.waitFor("Volume 50%")
        }
        // A new activity after the first is closed; every choice made above must come back.
        launch()
        rule.waitFor("BPM · Allegro · 7/8")
        rule.waitFor("♫")
        rule.onNodeWithText("♫").assertIsSelected()
        rule.onNodeWithText("Bell").assertIsSelected()
        rule.onNode(isToggleable()).assertIsOff()
        rule.waitFor("Volume 50%")
    }

    @Test fun backgroundServiceNotificationOpensTheTabAndStops() {
        val scenario = launch()
        rule.click("Start")
        scenario.onActivity {
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        // Robolectric only records the start, so the service is built and run by hand from that
        // intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(MetronomeService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(MetronomeService::class.java, started).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(MetronomeService.CHANNEL, n.channelId)
        assertEquals(R.drawable.ic_stat_metronome, n.smallIcon.resId)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("metronome", open.getStringExtra(MainActivity.EXTRA_TAB))

        rule.click("Tuner")
        // A notification tap is played by handing its saved intent to the running activity's
        // onNewIntent, which must switch from Tuner back to the Metronome tab.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open) }
        rule.waitFor("Tap tempo")

        val stop = shadowOf(n.actions[0].actionIntent).savedIntent
        // A new service instance handles the Stop action; the engine's stop() joins its thread, so
        // playing is already false on return.
        Robolectric.buildService(MetronomeService::class.java, stop).create().startCommand(0, 2)
        assertEquals(false, MetronomeEngine.playing.value)
        rule.waitFor("Start")
    }
}
