/*
 * Runs the background messenger service under Robolectric against a local ApiServer, whose JSON
 * data each test copies into a temporary file and grows while the service polls. Each test starts
 * the service as JavaScript does after Алиса logs in and waits until the first polling cycle has
 * stored a baseline per chat. It then adds messages or call signals and checks which notifications
 * land on the messages and calls channels and which intents they open. The last test checks that
 * stop() clears the stored token, stops the service, ends the poll threads and releases the wake
 * lock.
 */
package `fun`.jalriria.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MessengerServiceTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the preferences file the service writes; tests read its chat_last_ keys and its
     * token from here.
     */
    private val prefs = app.getSharedPreferences(JalririaMessengerService.PREFS, Context.MODE_PRIVATE)
    private lateinit var data: File
    private lateinit var server: ApiServer
    private var service: ServiceController<JalririaMessengerService>? = null

    @Before
    fun setUp() {
        // A fresh copy per test, so add() never changes example.json itself.
        data = folder.newFile().apply { writeText(File("stubs/api/example.json").readText()) }
        server = ApiServer(data)
        // Launching creates the React context, where backgroundService() finds the module.
        launchApp()
    }

    @After
    fun tearDown() {
        // service stays null if a test never started it.
        service?.destroy()
        server.stop()
    }

    /** JavaScript's start() after a login as Алиса, then Android running the service it asked for. */
    private fun startService(): ServiceController<JalririaMessengerService> {
        backgroundService().start("alice-token", 1, "http://127.0.0.1:${server.port}")
        return runMessengerService().also { service = it }
    }

    /**
     * Parses and rewrites the whole file; ApiServer reads it again on each request, so the next
     * poll sees the new item.
     */
    private fun add(list: String, item: JSONObject) =
        data.writeText(JSONObject(data.readText()).apply { getJSONArray(list).put(item) }.toString())

    private fun addMessage(chatId: Int, senderId: Int, text: String) = add("messages",
        JSONObject().put("chatId", chatId).put("senderId", senderId).put("text", text).put("sentAt", Instant.now()))

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Checks every 50 ms and fails after 10 s, so a service that never posts fails the
            // test instead of hanging it.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /** The first cycle has recorded its baseline for each of Алиса's chats. */
    private fun awaitBaseline() = waitFor { (1..3).all { prefs.contains("chat_last_$it") } }

    private fun notifications(channel: String) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == channel }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun Notification.opens() = shadowOf(contentIntent).savedIntent

    @Test
    fun newMessagesFromOthersNotifyAfterTheBaseline() {
        val running = startService()
        assertEquals(JalririaMessengerService.CHANNEL_SERVICE, shadowOf(running.get()).lastForegroundNotification.channelId)
        awaitBaseline()
        // Messages already present at start only form the baseline and post nothing.
        assertTrue(notifications("messages").isEmpty())

        // Алиса's own message (sender 1) must stay silent, so only chats 2 and 3 notify.
        addMessage(1, 1, "Моё сообщение")
        addMessage(2, 3, "Ты где?")
        addMessage(3, 2, "Я иду")
        waitFor { notifications("messages").size == 2 }
        val byChat = notifications("messages").associateBy { it.opens().getIntExtra("chatId", -1) }
        assertEquals(setOf(2, 3), byChat.keys)
        assertEquals("Вам написали", byChat.getValue(2).extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("vera: Ты где?", byChat.getValue(2).text())
        // A direct chat puts the partner's name before the text, a group its title.
        assertEquals("Друзья: Я иду", byChat.getValue(3).text())
    }

    @Test
    fun activeChatIsSilencedUntilCleared() {
        startService()
        awaitBaseline()
        // Chat 1 counts as open on screen, so its message must stay silent while chat 2's still
        // posts.
        backgroundService().setActiveChat(1)
        addMessage(1, 2, "Ты тут?")
        addMessage(2, 3, "Привет")
        waitFor { notifications("messages").isNotEmpty() }
        assertEquals(listOf(2), notifications("messages").map { it.opens().getIntExtra("chatId", -1) })

        backgroundService().clearActiveChat()
        addMessage(1, 2, "Ответь")
        waitFor { notifications("messages").size == 2 }
        assertTrue(notifications("messages").any { it.text() == "Борис: Ответь" })
    }

    @Test
    fun eachCallIdNotifiesOnce() {
        startService()
        // The data file already holds an offer for call-1 to Алиса, so a call notification appears
        // without adding anything.
        waitFor { notifications("calls").size == 1 }
        val first = notifications("calls").single()
        add("signals", JSONObject().put("type", "offer").put("call_id", "call-2").put("to_user_id", 1)
            .put("from_user_id", 3).put("payload", JSONObject().put("callerName", "Вера").put("chatId", 2)))
        waitFor { notifications("calls").size == 2 }
        // peek returned call-1 again, and its notification was not posted again
        assertSame(first, notifications("calls").single { it.opens().getStringExtra("callId") == "call-1" })
        val opens = first.opens()
        // The call notification opens the app with incomingCall and the caller's details, the same
        // extras that getLaunchCall reads back.
        assertEquals(listOf(true, "call-1", 2, "Борис", 1), listOf(opens.getBooleanExtra("incomingCall", false),
            opens.getStringExtra("callId"), opens.getIntExtra("fromUserId", 0), opens.getStringExtra("callerName"),
            opens.getIntExtra("chatId", 0)))
    }

    @Test
    fun stopClearsCredentialsAndEndsPolling() {
        val running = startService()
        // The service's wake lock, checked at the end to be released.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        running.startCommand(0, 2) // a second start() while it runs
        awaitBaseline()
        // Poll threads are found by their name; a second start command must not leave any running
        // after stop.
        val pollThreads = Thread.getAllStackTraces().keys.filter { it.name == "JalririaPoll" && it.isAlive }
        assertTrue(pollThreads.isNotEmpty())

        backgroundService().stop()
        assertNull(prefs.getString(JalririaMessengerService.KEY_TOKEN, null))
        // stop() asks Android to stop the service; Robolectric records the request, and destroy()
        // then plays it out.
        assertEquals(JalririaMessengerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        running.destroy()
        // Waits up to 5 s per thread for polling to end after destroy.
        pollThreads.forEach { it.join(5_000) }
        assertTrue(pollThreads.none { it.isAlive })
        assertFalse(wakeLock.isHeld)
    }
}
