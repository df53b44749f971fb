package `fun`.jalriria.app

import android.app.Activity
import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Starts the activity that the launcher intent names, as the launcher does, with [extras] added. */
fun launchApp(extras: Intent.() -> Unit = {}): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
    val activity = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(activity, intent).setup()
}

/** The React context of the application's ReactNativeHost, where JavaScript finds the modules. */
fun reactContext(): ReactContext =
    (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext

/** The native module that JavaScript reaches as NativeModules.<name>. */
@Suppress("UNCHECKED_CAST")
fun <T> nativeModule(name: String): T = reactContext().getNativeModule(name) as T

fun backgroundService() = nativeModule<JalririaServiceModule>("JalririaBackgroundService")

/** Android running the messenger service that start() asked for. */
fun runMessengerService(): ServiceController<JalririaMessengerService> =
    Robolectric.buildService(JalririaMessengerService::class.java,
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create().startCommand(0, 1)

/** What a @ReactMethod resolves its promise with. */
fun resolve(method: (Promise) -> Unit): Any? {
    var value: Any? = "unresolved"
    method(Promise { value = it })
    return value
}
