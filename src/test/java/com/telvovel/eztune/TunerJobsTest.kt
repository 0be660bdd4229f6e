/*
 * Drives MainActivity under Robolectric through the tuner's user-facing flows: picking a tab from
 * the launch intent or a new intent, the microphone permission path, a microphone that fails to
 * open, live note reading, string presets and settings that persist. micGranted grants
 * RECORD_AUDIO and installs a fake AudioRecord source that plays a sine at the frequency in hz, so
 * each test picks what the app hears by setting hz. Every activity is started through launch,
 * which records the scenario so tearDown can close it before removing the fake source. setUp hands
 * the Compose clock to the test before any launch.
 */
package com.telvovel.eztune

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

/** The tuner's jobs, each from MainActivity's start as a user would do them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class TunerJobsTest {
    /**
     * An empty rule is needed because activities are started by ActivityScenario rather than by
     * the rule, which only finds and drives their Compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The tone at the microphone; 0 is silence. */
    @Volatile private var hz = 0.0

    private fun micGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Phase lives outside the source and carries over between reads, so the sine continues
        // smoothly across buffers instead of restarting at zero on each call.
        var phase = 0.0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Paces reads like real capture at 48 kHz; for example, a 4800-sample request
                    // sleeps 4800 * 1000 / 48000 = 100 ms.
                    Thread.sleep(size * 1000L / 48_000)
                    for (i in 0 until size) {
                        // 12_000 keeps the peak well inside the Short range of ±32767, so the cast
                        // never wraps; a zero hz writes exact silence.
                        a[offset + i] = (if (hz > 0) 12_000 * sin(phase) else 0.0).toInt().toShort()
                        phase += 2 * PI * hz / 48_000
                    }
                    return size
                }
            }
        }
    }

    /**
     * Holds every launched scenario, including ones a test closes itself, so tearDown can close
     * whatever is still open.
     */
    private val scenarios = ArrayList<ActivityScenario<MainActivity>>()

    /**
     * With no tab, the intent carries no EXTRA_TAB and MainActivity chooses its default screen.
     */
    private fun launch(tab: String? = null) = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).apply { tab?.let { putExtra(MainActivity.EXTRA_TAB, it) } }).also { scenarios += it }

    @Before fun setUp() {
        // Compose frames advance only when the test drives them, for example through
        // advanceTimeByFrame in the settings test.
        rule.mainClock.autoAdvance = false
        forgetViewModelFactory()
    }

    @After fun tearDown() {
        scenarios.forEach { it.close() }
        // Clears the provider so the next test's microphone stays unset until it calls micGranted.
        ShadowAudioRecord.clearSource()
    }

    @Test fun startOpensTunerAndTheTabExtraOpensMetronome() {
        // use closes the metronome scenario before the plain launch, so only one activity is
        // showing when the tuner text is checked.
        launch("metronome").use { rule.waitFor("Tap tempo") }
        launch()
        rule.waitFor("Play a note")
        rule.onNodeWithContentDescription("Settings").assertExists()
        rule.waitFor("Metronome")
    }

    @Test fun micPermissionIsAskedThenSettingsOpenAfterRefusal() {
        val scenario = launch()
        rule.click("Allow microphone")
        scenario.onActivity {
            val req = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), req.requestedPermissions.toList())
            it.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.click("Open settings")
        scenario.onActivity {
            val next = shadowOf(it).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.action)
            assertEquals("package:com.telvovel.eztune", next.dataString)
        }
        micGranted()
        hz = 440.0
        // Going down to CREATED and back up to RESUMED replays the resume path, which is where the
        // newly granted permission takes effect and the 440 Hz tone is read.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.waitFor("target 440.00 Hz")
        assertEquals(0, rule.onAllNodesWithText("Open settings").fetchSemanticsNodes().size)
    }

    /**
     * NoMicShadow replaces the microphone with one that fails to open and counts each attempt, so
     * the test can tell that Try again really tried.
     */
    @Test @Config(shadows = [NoMicShadow::class])
    fun microphoneThatFailsToOpenShowsTryAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        rule.waitFor("Microphone unavailable")
        val before = NoMicShadow.attempts
        rule.click("Try again")
        rule.waitUntil(5_000) { NoMicShadow.attempts > before }
        rule.waitFor("Microphone unavailable")
    }

    @Test fun toneShowsItsNoteAndSilenceReturnsToPlayANote() {
        micGranted()
        hz = 444.4
        launch()
        // 444.4 Hz against A4 = 440 Hz is 1200 * log2(1.01) ≈ +17.2 cents, hence the sharp hint
        // and the "+17." prefix.
        rule.waitFor("444.4", substring = true)
        rule.waitFor("A")
        rule.waitFor("target 440.00 Hz")
        rule.waitFor("Sharp — tune down")
        rule.waitFor("+17.", substring = true)
        hz = 0.0
        // The real sleep gives the capture thread time to deliver silent buffers;
        // SystemClock.sleep then advances Robolectric's clock so time-based logic in the app sees
        // the silence last.
        Thread.sleep(200)
        SystemClock.sleep(500)
        rule.waitFor("Play a note")
    }

    @Test fun presetStringsAreReadAndLocked() {
        micGranted()
        // 112 Hz is nearer the 110 Hz string than any other in the guitar preset, so auto mode
        // targets it until a string is tapped.
        hz = 112.0
        launch()
        rule.click("Guitar standard")
        rule.waitFor("target 110.00 Hz")
        rule.click("E")
        rule.waitFor("target 82.41 Hz")
        rule.waitFor("String locked — tap again for auto")
        // Tapping the locked string again unlocks it and returns to auto, so the target goes back
        // to 110 Hz.
        rule.click("E")
        rule.waitFor("target 110.00 Hz")
    }

    @Test fun settingsChangeTheReadingAndSurviveARestart() {
        micGranted()
        hz = 440.0
        val scenario = launch()
        rule.onNodeWithContentDescription("Settings").performClick()
        // Lets the settings screen compose before it is clicked, since autoAdvance is off.
        rule.mainClock.advanceTimeByFrame()
        rule.click("432")
        rule.click("B♭ instrument")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // With A4 = 432, a 440 Hz tone still reads as A against a 432.00 Hz target, and the B♭
        // setting shifts the displayed note up two semitones from A to B.
        rule.waitFor("target 432.00 Hz")
        rule.waitFor("B")
        // Closing and relaunching checks that both choices come back from storage rather than from
        // memory.
        scenario.close()
        launch()
        rule.waitFor("A4 = 432.0 Hz")
        rule.waitFor("+2 semitones (written pitch)")
    }

    @Test fun newIntentWithTheTabExtraShowsMetronome() {
        // callActivityOnNewIntent delivers the extra to the running activity, so the tab switch
        // must happen without a relaunch.
        launch().onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                it, Intent().putExtra(MainActivity.EXTRA_TAB, "metronome"))
        }
        rule.waitFor("Tap tempo")
    }
}
