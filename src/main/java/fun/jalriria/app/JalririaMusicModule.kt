/*
 * Exposes now-playing controls to JavaScript. updateNowPlaying and clearNowPlaying forward to
 * JalririaMusicService's companion functions. Constructing the module stores the bridge context in
 * that companion, so the service can send button presses back to JS.
 */
package `fun`.jalriria.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = JalririaMusicModule.NAME)
class JalririaMusicModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    companion object {
        const val NAME = "JalririaMusicControls"
    }

    /**
     * This must run before any media button press, because JalririaMusicService.emit returns
     * silently while reactContext is null.
     */
    init {
        JalririaMusicService.reactContext = ctx
    }

    override fun getName() = NAME

    /**
     * Empty methods kept for the JS event emitter, which calls addListener and removeListeners on
     * native modules. Events are actually sent by JalririaMusicService.emit.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    @ReactMethod
    fun updateNowPlaying(
        title: String,
        artist: String,
        durationMs: Double,
        positionMs: Double,
        playing: Boolean,
        shuffle: Boolean
    ) {
        // JS numbers arrive as Double, and toLong truncates them, so 1234.9 becomes 1234 ms.
        JalririaMusicService.update(
            ctx.applicationContext,
            title,
            artist,
            durationMs.toLong(),
            positionMs.toLong(),
            playing,
            shuffle
        )
    }

    @ReactMethod
    fun clearNowPlaying() {
        JalririaMusicService.clear(ctx.applicationContext)
    }
}
