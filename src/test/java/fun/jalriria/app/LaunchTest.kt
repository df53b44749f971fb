/*
 * Checks under Robolectric that the launcher intent opens MainActivity with the React component
 * "main" and both native modules. It checks that a chat or call carried in a launch or new intent
 * is handed to JavaScript only once, and that back finishes the activity.
 */
package `fun`.jalriria.app

import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherStartsMainComponentWithBothModules() {
        val activity = launchApp().get()
        assertTrue(activity is MainActivity)
        // The theme id is read by reflection, since getThemeResId is not public; the test expects
        // AppTheme.
        assertEquals(R.style.AppTheme, ReflectionHelpers.callInstanceMethod<Int>(activity, "getThemeResId"))
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
        assertEquals("main", root.jsModuleName)
        // Starting the root view marks the JavaScript as loaded, so the context is only active
        // after launchApp.
        assertTrue(reactContext().hasActiveReactInstance())
        assertTrue(reactContext().getNativeModule("JalririaBackgroundService") is JalririaServiceModule)
        assertTrue(reactContext().getNativeModule("JalririaMusicControls") is JalririaMusicModule)
    }

    @Test
    fun chatIdOfLaunchOrNewIntentResolvesOnceAndDropsPendingCall() {
        val app = launchApp { putExtra("chatId", 7) }
        assertEquals(7, resolve(backgroundService()::getLaunchChatId))
        // The second call gets -1, the value for none, so a chat from the intent opens only once.
        assertEquals(-1, resolve(backgroundService()::getLaunchChatId))

        app.newIntent(app.intent.putExtra("incomingCall", true).putExtra("callId", "c1"))
        // A call intent followed by a chat intent: the later chat is expected to win and the
        // pending call to be dropped, so getLaunchCall resolves null.
        app.newIntent(app.intent.putExtra("incomingCall", false).putExtra("chatId", 9))
        assertEquals(9, resolve(backgroundService()::getLaunchChatId))
        assertNull(resolve(backgroundService()::getLaunchCall))
    }

    @Test
    fun incomingCallIntentResolvesOnce() {
        launchApp {
            putExtra("incomingCall", true)
            putExtra("callId", "c1")
            putExtra("fromUserId", 2)
            putExtra("callerName", "Анна")
            putExtra("chatId", 5)
        }
        val call = resolve(backgroundService()::getLaunchCall) as WritableMap
        assertEquals(listOf("c1", 2, "Анна", 5),
            listOf(call.getString("callId"), call.getInt("fromUserId"), call.getString("callerName"), call.getInt("chatId")))
        assertNull(resolve(backgroundService()::getLaunchCall))
        // chatId 5 belonged to the call, so getLaunchChatId still has nothing to give.
        assertEquals(-1, resolve(backgroundService()::getLaunchChatId))
    }

    @Test
    fun backRunsTheDefaultBackAboveApi30() {
        val activity = launchApp().get()
        activity.onBackPressed()
        // The test expects the default back, which finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
