package `fun`.jalriria.app

import android.view.ViewGroup
import com.facebook.react.ReactRootView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): Robolectric, as Android here, launches the app from its launcher intent.
 * Its name keeps it out of the default test run; `mvn -q test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launchApp().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
        println("${activity.javaClass.simpleName} started React Native component \"${root.jsModuleName}\"")
        println("native modules reachable from JavaScript: ${reactContext().nativeModuleNames.joinToString()}")
    }
}
