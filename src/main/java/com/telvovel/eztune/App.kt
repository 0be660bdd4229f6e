/*
 * Hosts the app's one screen and ties it to the two audio jobs. A tab and a settings flag, both
 * kept across recreation, choose between Settings, Tuner and Metronome, and an outside tab request
 * overrides them once. Microphone permission is worked out again on every resume and after every
 * request, and the tuner runs only while its tab is visible and the activity is started. The
 * metronome's config, playing flag and tick come straight from the MetronomeEngine singleton, and
 * Start and Stop drive that engine and its foreground service together.
 */
package com.telvovel.eztune

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LifecycleStartEffect
import com.telvovel.eztune.audio.MetronomeEngine
import com.telvovel.eztune.audio.MetronomeService
import com.telvovel.eztune.ui.EzIcons
import com.telvovel.eztune.ui.MetronomeScreen
import com.telvovel.eztune.ui.MicState
import com.telvovel.eztune.ui.SettingsScreen
import com.telvovel.eztune.ui.Tab
import com.telvovel.eztune.ui.TunerScreen
import com.telvovel.eztune.ui.backIconLambda
import com.telvovel.eztune.ui.settingsIconLambda

/** The app's scaffold: top bar, Tuner/Metronome tabs, settings, and the microphone's lifecycle. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun App(vm: AppViewModel, tabRequest: MutableState<Tab?>) {
    val ctx = LocalContext.current
    val activity = ctx as ComponentActivity
    // Starts on the tab requested at launch, else Tuner; rememberSaveable keeps the choice across
    // rotation.
    var tab by rememberSaveable { mutableStateOf(tabRequest.value ?: Tab.TUNER) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    val request = tabRequest.value
    // Keyed on the request, so each new value acts once: it switches tab, closes settings and
    // clears the request. Clearing lets the same tab be asked for again later, because null to
    // Metronome is a change again.
    LaunchedEffect(request) {
        if (request != null) { tab = request; showSettings = false; tabRequest.value = null }
    }
    BackHandler(enabled = showSettings) { showSettings = false }

    // ---- microphone permission; checked again whenever the activity returns to the front ----
    fun micPermission() = when {
        // Granted wins. Otherwise the rationale flag is false both before the first request and
        // after a permanent refusal, so micAsked tells the two apart: asked before and no
        // rationale means only system settings can grant it.
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> MicState.LISTENING
        vm.prefs.micAsked && !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) -> MicState.DENIED_FOREVER
        else -> MicState.NEED_PERMISSION
    }
    var permission by remember { mutableStateOf(micPermission()) }
    // The granted flag in the result is ignored and the state derived again, so a refusal can come
    // out as DENIED_FOREVER.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permission = micPermission() }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { permission = micPermission() }
    val micError by vm.micError.collectAsState()
    val mic = if (permission == MicState.LISTENING && micError != null) MicState.ERROR else permission

    // The mic is on only while the Tuner tab is shown and the activity is started.
    val listen = tab == Tab.TUNER && !showSettings && permission == MicState.LISTENING
    // Keyed on listen: when it turns false, for example on switching to Metronome, the old effect
    // is disposed and stops the tuner while the new one does nothing. With listen true, the tuner
    // also stops on ON_STOP and starts again on ON_START.
    LifecycleStartEffect(listen) {
        if (listen) vm.startTuner()
        onStopOrDispose { if (listen) vm.stopTuner() }
    }

    // ---- metronome: the flash jumps to 1 on each tick and fades out before the next ----
    val playing by MetronomeEngine.playing.collectAsState()
    val tick by MetronomeEngine.tick.collectAsState()
    val flash = remember { Animatable(0f) }
    // Restarts on every new tick, cancelling the fade still running; a null tick means stopped, so
    // the flash is cleared.
    LaunchedEffect(tick) {
        if (tick == null) return@LaunchedEffect flash.snapTo(0f)
        val c = MetronomeEngine.config.value
        flash.snapTo(1f)
        // 54 000 ms is 90% of a minute, so the fade takes 90% of the gap between ticks: at 120 BPM
        // with one tick per beat it lasts 54 000 / 120 = 450 ms of the 500 ms gap.
        flash.animateTo(0f, tween((54_000 / (c.bpm * c.subdivision.perBeat)).toInt()))
    }
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (showSettings) "Settings" else stringResource(R.string.app_name)) },
                navigationIcon = { if (showSettings) IconButton({ showSettings = false }, content = backIconLambda) },
                actions = { if (!showSettings) IconButton({ showSettings = true }, content = settingsIconLambda) },
            )
        },
        bottomBar = {
            if (!showSettings) NavigationBar {
                Tab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(if (t == Tab.TUNER) EzIcons.Fork else EzIcons.Metronome, null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad)) {
            val settings by vm.settings.collectAsState()
            when {
                // Settings replaces the tab's content, which also turns listen false and so stops
                // the microphone.
                showSettings -> SettingsScreen(settings, vm::updateSettings)
                tab == Tab.TUNER -> {
                    val reading by vm.reading.collectAsState()
                    val locked by vm.lockedString.collectAsState()
                    TunerScreen(
                        settings = settings,
                        reading = reading,
                        lockedString = locked,
                        mic = mic,
                        micError = micError,
                        onRequestMic = {
                            if (mic == MicState.DENIED_FOREVER) ctx.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
                            ) else {
                                // Set before the request goes out, so the micPermission call in
                                // the result callback reads a refusal without rationale as
                                // permanent.
                                vm.prefs.micAsked = true
                                micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                        onPreset = { p -> vm.updateSettings { it.copy(preset = p) } },
                        onLockString = vm::lockString,
                        onRetry = vm::startTuner,
                    )
                }
                else -> {
                    // Tempo and meter come from the engine singleton, the same flow the audio
                    // thread and the service notification read; sound and volume come from the
                    // view model.
                    val config by MetronomeEngine.config.collectAsState()
                    val sound by vm.sound.collectAsState()
                    val volume by vm.volume.collectAsState()
                    MetronomeScreen(
                        config = config,
                        playing = playing,
                        sound = sound,
                        volume = volume,
                        currentBeat = tick,
                        flash = flash.value,
                        onConfig = vm::setMetronome,
                        onPlay = {
                            if (playing) {
                                // Engine first: stop() ends the audio thread, waiting up to 500 ms
                                // for it, before the service and its notification go away.
                                MetronomeEngine.stop()
                                MetronomeService.stop(ctx)
                            } else {
                                // Asked once, the first time Start is pressed; playback starts whatever the answer.
                                if (Build.VERSION.SDK_INT >= 33 && !vm.prefs.notifAsked) {
                                    vm.prefs.notifAsked = true
                                    notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                }
                                // start() returns at once while already playing, so a repeated
                                // call can't spawn a second audio thread.
                                MetronomeEngine.start()
                                MetronomeService.start(ctx)
                            }
                        },
                        onTap = vm::tapTempo,
                        onSound = vm::setSound,
                        onVolume = vm::setVolume,
                    )
                }
            }
        }
    }
}
