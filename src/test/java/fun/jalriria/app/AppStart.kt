package `fun`.jalriria.app

import android.app.Notification
import android.app.NotificationManager
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): Robolectric, as Android here, launches the app from its launcher intent;
 * then, as the JavaScript does after a login, it turns the background service on against the API
 * stand-in and prints each notification as it is posted. Its name keeps it out of the default test
 * run; `mvn -q test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launchApp().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
        println("${activity.javaClass.simpleName} started React Native component \"${root.jsModuleName}\"")
        println("native modules reachable from JavaScript: ${reactContext().nativeModuleNames.joinToString()}")

        val data = File(System.getProperty("api.data", "stubs/api/example.json"))
        val server = ApiServer(data)
        println("API stand-in on http://127.0.0.1:${server.port}, data ${data.absolutePath}")
        backgroundService().start(
            System.getProperty("api.token", "alice-token"),
            Integer.getInteger("api.userId", 1),
            "http://127.0.0.1:${server.port}"
        )
        // Android's part: run the service that start() asked for.
        runMessengerService()
        val app = RuntimeEnvironment.getApplication()

        val posted = mutableSetOf<Notification>()
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60)
        while (System.currentTimeMillis() < end) {
            for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
                if (posted.add(n)) {
                    val extras = n.extras
                    println("notification [${n.channelId}] ${extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                        "${extras.getCharSequence(Notification.EXTRA_TEXT)}")
                }
            }
            Thread.sleep(200)
        }
        server.stop()
    }
}
