/*
 * Drives the music module as JavaScript would and plays Android's part by hand: each update or
 * clear queues a start of the music service, and run() hands that intent to a new or existing
 * service controller. One test checks the now-playing notification's text, progress, buttons and
 * removal. The other presses its buttons and swipes it away, and checks that these reach
 * JavaScript as JalririaMusicControl calls only once the app has loaded.
 */
package `fun`.jalriria.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)

    private fun musicControls() = nativeModule<JalririaMusicModule>("JalririaMusicControls")

    /** Android running the start request that the last call made. */
    private fun ServiceController<JalririaMusicService>?.run(): ServiceController<JalririaMusicService> {
        // The start request queued by the last update or clear call.
        val intent = shadowOf(app).nextStartedService
        // A null receiver builds and creates the service, as the first start does; an existing one
        // is given the new intent and runs it.
        return (this?.withIntent(intent) ?: Robolectric.buildService(JalririaMusicService::class.java, intent).create())
            .startCommand(0, 1)
    }

    /**
     * single() fails if other than exactly one notification is active.
     */
    private fun nowPlaying() = notificationManager.activeNotifications.single().notification

    @Test
    fun nowPlayingNotificationIsPostedUpdatedAndCleared() {
        launchApp()
        // Times are in milliseconds: position 65 000 of 200 000 shows as 01:05 / 03:20, and the
        // progress extras hold the same numbers as ints.
        musicControls().updateNowPlaying("Песня", "Артист", 200_000.0, 65_000.0, true, false)
        val service = null.run()
        var n = shadowOf(service.get()).lastForegroundNotification
        assertEquals(n, nowPlaying())
        val extras = n.extras
        assertEquals(listOf("Песня", "Артист", "01:05 / 03:20", 200_000, 65_000), listOf(
            extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT),
            extras.getCharSequence(Notification.EXTRA_INFO_TEXT), extras.getInt(Notification.EXTRA_PROGRESS_MAX),
            extras.getInt(Notification.EXTRA_PROGRESS)))
        assertEquals(listOf("Закрыть", "Назад", "Пауза", "Вперёд", "Перемешать"), n.actions.map { it.title })
        // The compact view keeps actions 1 to 3: back, pause and forward.
        assertEquals(listOf(1, 2, 3), extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)!!.toList())

        // An empty title and artist fall back to the defaults, a duration of 0 leaves only the
        // position, 00:05, and not playing turns the middle button to Играть.
        musicControls().updateNowPlaying("", "", 0.0, 5_000.0, false, false)
        service.run()
        n = nowPlaying()
        assertEquals(listOf("Jalriria Music", "Jalriria", "00:05", "Играть"), listOf(
            n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT),
            n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT), n.actions[2].title))

        // Clearing must remove the notification and have the service stop itself.
        musicControls().clearNowPlaying()
        service.run()
        assertTrue(notificationManager.activeNotifications.isEmpty())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /** Android sending a PendingIntent of the notification, as a press or a swipe does. */
    private fun PendingIntent.press() {
        send()
        // Runs what the send queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun notificationButtonsReachJavaScriptOnceLoaded() {
        // js records, in order, every call made on a JavaScript module.
        val js = reactContext() // the modules exist, but no activity has loaded the JavaScript yet
        musicControls().updateNowPlaying("Песня", "Артист", 200_000.0, 0.0, false, false)
        val service = null.run()
        val n = nowPlaying()
        n.actions[3].actionIntent.press()
        // Forward was pressed before any activity loaded the JavaScript, so nothing reaches it.
        assertTrue(js.jsCalls.isEmpty())

        launchApp()
        // Buttons 2, 3, 1 and 4 are play/pause, forward, back and shuffle, expected as toggle,
        // next, prev and shuffle.
        for (button in listOf(2, 3, 1, 4)) n.actions[button].actionIntent.press()
        // The swipe is expected to arrive as stop.
        n.deleteIntent.press() // swiped away while paused
        assertEquals(listOf("toggle", "next", "prev", "shuffle", "stop").map { listOf("JalririaMusicControl", it) },
            js.jsCalls)
        service.run()
        // After the swipe, the next queued start leaves no notification.
        assertTrue(notificationManager.activeNotifications.isEmpty())
    }
}
