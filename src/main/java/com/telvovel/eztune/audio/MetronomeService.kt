/*
 * Runs the metronome as a media-playback foreground service. A start request creates the channel,
 * goes foreground with a notification built from the engine's current config and keeps a
 * main-thread coroutine re-posting it whenever the config changes; a request carrying ACTION_STOP
 * stops the engine and the service. Tapping the notification reopens MainActivity on the Metronome
 * tab, and its Stop action sends ACTION_STOP back here. The coroutine scope lives until onDestroy.
 */
package com.telvovel.eztune.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.telvovel.eztune.MainActivity
import com.telvovel.eztune.R
import com.telvovel.eztune.ui.fmtBpm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Keeps the metronome going in the background: a foreground service with a notification that
 * shows the tempo, opens the Metronome tab when tapped and has a Stop action.
 */
class MetronomeService : Service() {

    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Reached from the notification's Stop action, which can arrive while no activity is
        // showing.
        if (intent?.action == ACTION_STOP) {
            MetronomeEngine.stop()
            stopSelf()
            return START_NOT_STICKY
        }
        val nm = getSystemService(NotificationManager::class.java)!!
        // Creating a channel whose ID already exists makes no second channel, so this can run on
        // every start.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.channel_metronome), NotificationManager.IMPORTANCE_LOW))
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        scope.launch {
            // A StateFlow hands over its current value first, so the notification is posted once
            // more at once, then again on each tempo or meter change.
            MetronomeEngine.config.collectLatest { nm.notify(NOTIFICATION_ID, notification()) }
        }
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        val open = Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_TAB, "metronome")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val stop = Intent(this, MetronomeService::class.java).setAction(ACTION_STOP)
        val c = MetronomeEngine.config.value
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_metronome)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("${fmtBpm(c.bpm)} BPM · ${c.timeSignature}")
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .addAction(Notification.Action.Builder(null, "Stop",
                PendingIntent.getService(this, 1, stop, PendingIntent.FLAG_IMMUTABLE)).build())
            .build()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "channel_metronome"
        const val ACTION_STOP = "com.telvovel.eztune.STOP"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) =
            context.startForegroundService(Intent(context, MetronomeService::class.java))

        fun stop(context: Context) =
            context.stopService(Intent(context, MetronomeService::class.java))
    }
}
