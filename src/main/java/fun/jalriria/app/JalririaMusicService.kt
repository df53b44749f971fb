/*
 * Runs a foreground service that shows a media notification and a MediaSessionCompat for audio
 * played from JS. Companion update packs the track fields into an Intent and starts the service.
 * onStartCommand merges those extras into instance fields, refreshes the session, then builds the
 * notification and either enters the foreground once or reposts it. Notification buttons go
 * through JalririaMusicReceiver and session callbacks call emit directly; both deliver strings
 * such as "toggle" or "seek:<ms>" to JS. The static reactContext and serviceRunning are shared by
 * the service, the receiver and the React module.
 */
package `fun`.jalriria.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.Locale
import java.util.concurrent.TimeUnit

class JalririaMusicService : Service() {
    companion object {
        private const val TAG = "JalririaMusic"
        /**
         * Channel settings cannot be changed once created, so createChannel deletes CHANNEL_OLD
         * and registers this id with silent settings.
         */
        private const val CHANNEL = "jalriria_media_playback_v2"
        private const val CHANNEL_OLD = "jalriria_media_playback"
        /**
         * One id is used for startForeground and for every later notify call, so each update
         * replaces the same notification.
         */
        private const val NOTIF_ID = 4001

        /**
         * These are broadcast actions handled by JalririaMusicReceiver. clear also sends
         * ACTION_STOP straight to the service.
         */
        const val ACTION_TOGGLE = "fun.jalriria.app.MUSIC_TOGGLE"
        const val ACTION_NEXT = "fun.jalriria.app.MUSIC_NEXT"
        const val ACTION_PREV = "fun.jalriria.app.MUSIC_PREV"
        const val ACTION_STOP = "fun.jalriria.app.MUSIC_STOP"
        const val ACTION_SHUFFLE = "fun.jalriria.app.MUSIC_SHUFFLE"

        private const val EXTRA_TITLE = "title"
        private const val EXTRA_ARTIST = "artist"
        private const val EXTRA_DURATION = "durationMs"
        private const val EXTRA_POSITION = "positionMs"
        private const val EXTRA_PLAYING = "playing"
        private const val EXTRA_SHUFFLE = "shuffle"

        /**
         * JalririaMusicModule's init sets this. emit drops events while it is null or has no
         * active React instance.
         */
        @JvmField
        var reactContext: ReactApplicationContext? = null

        /**
         * It is volatile so that update, which may run off the main thread, sees the writes made
         * by onCreate, onDestroy and stopPlayback.
         */
        @Volatile
        @JvmField
        var serviceRunning = false

        /**
         * Once the service is running, plain startService is enough. The first start on API 26+
         * uses startForegroundService, which onStartCommand answers with startForeground. Any
         * exception from the start call is logged and dropped.
         */
        fun update(
            ctx: Context,
            title: String,
            artist: String,
            durationMs: Long,
            positionMs: Long,
            playing: Boolean,
            shuffle: Boolean = false
        ) {
            try {
                val app = ctx.applicationContext
                val intent = Intent(app, JalririaMusicService::class.java).apply {
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_ARTIST, artist)
                    putExtra(EXTRA_DURATION, durationMs)
                    putExtra(EXTRA_POSITION, positionMs)
                    putExtra(EXTRA_PLAYING, playing)
                    putExtra(EXTRA_SHUFFLE, shuffle)
                }
                if (serviceRunning) {
                    app.startService(intent)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    app.startForegroundService(intent)
                } else {
                    app.startService(intent)
                }
            } catch (e: Exception) {
                Log.w(TAG, "update failed", e)
            }
        }

        /**
         * Sends ACTION_STOP with plain startService. If the service is not running, this creates
         * it and onStartCommand stops it at once. Failures are logged.
         */
        fun clear(ctx: Context) {
            try {
                val intent = Intent(ctx.applicationContext, JalririaMusicService::class.java)
                    .setAction(ACTION_STOP)
                ctx.applicationContext.startService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "clear failed", e)
            }
        }

        /**
         * Sends action as the payload of the "JalririaMusicControl" device event. It sends nothing
         * when no React context is set or its instance is not active.
         */
        fun emit(action: String) {
            try {
                val ctx = reactContext ?: return
                if (!ctx.hasActiveReactInstance()) return
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("JalririaMusicControl", action)
            } catch (e: Exception) {
                Log.w(TAG, "emit failed", e)
            }
        }
    }

    /**
     * Created in onCreate and released in onDestroy. buildNotification passes its token to
     * MediaStyle.
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Cached by getArtwork and reused across notification rebuilds until it is recycled or the
     * service is destroyed.
     */
    private var artworkBitmap: Bitmap? = null

    /**
     * Last known track state. Each onStartCommand overwrites only the fields whose extras are
     * present.
     */
    private var title = ""
    private var artist = ""
    private var durationMs = 0L
    private var positionMs = 0L
    private var playing = false
    private var shuffle = false
    /**
     * Makes startForeground run once per started instance; later updates go through
     * NotificationManager.notify with the same id.
     */
    private var foregroundStarted = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set first so that update calls arriving from now on use startService instead of
        // startForegroundService.
        serviceRunning = true
        createChannel()
        mediaSession = MediaSessionCompat(this, "JalririaMusic").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                // Play and pause both send "toggle", so JS decides the new state and reports it
                // back through update.
                override fun onPlay() = emit("toggle")
                override fun onPause() = emit("toggle")
                override fun onSkipToNext() = emit("next")
                override fun onSkipToPrevious() = emit("prev")
                override fun onStop() {
                    emit("stop")
                    this@JalririaMusicService.stopPlayback()
                }
                // The seek target reaches JS inside the event string, so a seek to 90 s sends
                // "seek:90000".
                override fun onSeekTo(pos: Long) = emit("seek:$pos")
            })
            isActive = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // A stop Intent carries no track extras, so it is handled before the fields are
            // merged.
            if (intent?.action == ACTION_STOP) {
                stopPlayback()
                return START_NOT_STICKY
            }
            // Missing extras keep the current value for each field.
            title = intent?.getStringExtra(EXTRA_TITLE) ?: title
            artist = intent?.getStringExtra(EXTRA_ARTIST) ?: artist
            durationMs = intent?.getLongExtra(EXTRA_DURATION, durationMs) ?: durationMs
            positionMs = intent?.getLongExtra(EXTRA_POSITION, positionMs) ?: positionMs
            playing = intent?.getBooleanExtra(EXTRA_PLAYING, playing) ?: playing
            shuffle = intent?.getBooleanExtra(EXTRA_SHUFFLE, shuffle) ?: shuffle

            updateSession()
            val notification = buildNotification()
            // The first command after startForegroundService must call startForeground. On Q and
            // later, the media playback service type is passed explicitly.
            if (!foregroundStarted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceCompat.startForeground(
                        this,
                        NOTIF_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    )
                } else {
                    startForeground(NOTIF_ID, notification)
                }
                foregroundStarted = true
            } else {
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(NOTIF_ID, notification)
            }
        } catch (e: Exception) {
            // Any exception is logged and the service stops itself.
            Log.w(TAG, "onStartCommand failed", e)
            stopSelf()
        }
        // Playback state lives only in this process, so a restart after the process dies would
        // post an empty notification that JS can't control.
        return START_NOT_STICKY
    }

    /**
     * Resets the shared flags so the next update starts a fresh instance through
     * startForegroundService.
     */
    override fun onDestroy() {
        serviceRunning = false
        foregroundStarted = false
        mediaSession?.apply {
            isActive = false
            release()
        }
        mediaSession = null
        artworkBitmap = null
        super.onDestroy()
    }

    /**
     * Clears the flags before stopSelf, so an update that arrives during shutdown goes through
     * startForegroundService again. The session is only deactivated here and is released in
     * onDestroy. Errors from stopForeground are ignored.
     */
    private fun stopPlayback() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
        foregroundStarted = false
        serviceRunning = false
        mediaSession?.isActive = false
        stopSelf()
    }

    /**
     * Returns the cached bitmap unless it has been recycled; otherwise it decodes the launcher
     * icon again. If decoding yields null, a 256x256 square filled with the notification color is
     * cached instead, so the result is never null.
     */
    private fun getArtwork(): Bitmap {
        artworkBitmap?.takeIf { !it.isRecycled }?.let { return it }
        val decoded = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        artworkBitmap = decoded ?: createFallbackArtwork()
        return artworkBitmap!!
    }

    private fun createFallbackArtwork(): Bitmap {
        val bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawColor(ContextCompat.getColor(this, R.color.notification_icon_color))
        return bmp
    }

    /**
     * A blank title or artist falls back to fixed labels, and a negative duration or position is
     * clamped to 0. The speed is 1 while playing and 0 when paused, so controllers advance the
     * shown position only during playback.
     */
    private fun updateSession() {
        val session = mediaSession ?: return
        val art = getArtwork()
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title.ifBlank { "Jalriria Music" })
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist.ifBlank { "Jalriria" })
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Jalriria")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs.coerceAtLeast(0L))
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, art)
                .build()
        )
        val state = if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        // The advertised actions decide which session callbacks controllers can trigger;
        // ACTION_SEEK_TO is what enables onSeekTo.
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY
                        or PlaybackStateCompat.ACTION_PAUSE
                        or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        or PlaybackStateCompat.ACTION_STOP
                        or PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(state, positionMs.coerceAtLeast(0L), if (playing) 1f else 0f)
                .build()
        )
        session.isActive = true
    }

    /**
     * Minutes do not wrap into hours, so 3725000 ms is 3725 s and prints "62:05". A negative input
     * prints "00:00".
     */
    private fun formatTime(ms: Long): String {
        val s = TimeUnit.MILLISECONDS.toSeconds(ms.coerceAtLeast(0L))
        return String.format(Locale.getDefault(), "%02d:%02d", s / 60, s % 60)
    }

    private fun buildNotification(): Notification {
        // Tapping the notification body opens the app's launch activity. FLAG_IMMUTABLE is
        // required for PendingIntents on API 31 and later.
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)
        val contentPi = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Used by both the close button and setDeleteIntent. Swiping away the notification, which
        // is only possible while paused because ongoing follows playing, also stops playback.
        val closePi = actionPendingIntent(ACTION_STOP)
        // Both variants send ACTION_TOGGLE; only the icon and label follow the current playing
        // state.
        val playPauseAction =
            if (playing) {
                NotificationCompat.Action(
                    android.R.drawable.ic_media_pause,
                    getString(R.string.music_pause),
                    actionPendingIntent(ACTION_TOGGLE)
                )
            } else {
                NotificationCompat.Action(
                    android.R.drawable.ic_media_play,
                    getString(R.string.music_play),
                    actionPendingIntent(ACTION_TOGGLE)
                )
            }

        // Position 65000 with duration 200000 gives "01:05 / 03:20". When the duration is 0 or
        // less, only the position is shown.
        val subText =
            if (durationMs > 0) {
                "${formatTime(positionMs)} / ${formatTime(durationMs)}"
            } else {
                formatTime(positionMs)
            }

        // The notification is ongoing only while playing. Actions are added in index order
        // close=0, prev=1, play/pause=2, next=3, shuffle=4, so the compact view indices 1, 2, 3
        // show prev, play/pause and next.
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.notification_icon)
            .setLargeIcon(getArtwork())
            .setContentTitle(title.ifBlank { "Jalriria Music" })
            .setContentText(artist.ifBlank { "Jalriria" })
            .setSubText(getString(R.string.music_device_label))
            .setContentInfo(subText)
            .setContentIntent(contentPi)
            .setDeleteIntent(closePi)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            .setShowWhen(false)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setColor(ContextCompat.getColor(this, R.color.notification_icon_color))
            // Order: cross | prev | play/pause | next | shuffle
            .addAction(
                NotificationCompat.Action(
                    R.drawable.ic_music_close,
                    getString(R.string.music_close),
                    closePi
                )
            )
            .addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_previous,
                    getString(R.string.music_prev),
                    actionPendingIntent(ACTION_PREV)
                )
            )
            .addAction(playPauseAction)
            .addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_next,
                    getString(R.string.music_next),
                    actionPendingIntent(ACTION_NEXT)
                )
            )
            .addAction(
                NotificationCompat.Action(
                    R.drawable.ic_music_shuffle,
                    getString(R.string.music_shuffle),
                    actionPendingIntent(ACTION_SHUFFLE)
                )
            )
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession?.sessionToken)
                    .setShowActionsInCompactView(1, 2, 3)
            )

        // A progress bar is drawn only for a known duration, and the position is clamped into
        // 0..max. Position 250000 with duration 200000 therefore draws a full bar.
        if (durationMs > 0) {
            val max = durationMs.toInt().coerceAtLeast(1)
            val pos = positionMs.toInt().coerceIn(0, max)
            builder.setProgress(max, pos, false)
        }

        return builder.build()
    }

    /**
     * Builds an explicit broadcast to JalririaMusicReceiver. The request code comes from the
     * action string, and FLAG_UPDATE_CURRENT reuses the same PendingIntent across rebuilds.
     */
    private fun actionPendingIntent(action: String): PendingIntent {
        val intent = Intent(this, JalririaMusicReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            this,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Does nothing below API 26, where channels do not exist. Otherwise it removes the old channel
     * id and registers CHANNEL with sound, lights, vibration and badge turned off, so repeated
     * notify calls stay quiet. Creating an existing channel id leaves its user-visible settings
     * unchanged.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.deleteNotificationChannel(CHANNEL_OLD)
        val channel = NotificationChannel(
            CHANNEL,
            getString(R.string.music_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.music_channel_desc)
            setShowBadge(false)
            setSound(null, null)
            enableLights(false)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(channel)
    }
}
