/*
 * Bridges JS calls to JalririaMessengerService's static helpers and to pending launch fields on
 * MainActivity. start saves credentials, asks for a battery-optimization exemption, then starts
 * the service. stop clears credentials before stopping it. The launch getters read and then reset
 * MainActivity's pending values, so each pending chat or call reaches JS once.
 */
package `fun`.jalriria.app

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * JS module "JalririaBackgroundService". It passes credentials and the active chat to
 * JalririaMessengerService and hands over launch state from MainActivity.
 */
class JalririaServiceModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = "JalririaBackgroundService"

    /**
     * Opens the system dialog only when the app is not already exempt. NEW_TASK is needed because
     * ctx is not an Activity context. Any failure, such as no activity handling the intent, is
     * swallowed.
     */
    private fun requestBatteryExemption() {
        try {
            val pm = ctx.getSystemService(PowerManager::class.java) ?: return
            if (!pm.isIgnoringBatteryOptimizations(ctx.packageName)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:${ctx.packageName}"))
                    .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                ctx.startActivity(intent)
            }
        } catch (_: Exception) { }
    }

    @ReactMethod
    fun start(token: String, userId: Int, apiBase: String) {
        JalririaMessengerService.saveCredentials(ctx, token, userId, apiBase)
        requestBatteryExemption()
        JalririaMessengerService.start(ctx)
    }

    @ReactMethod
    fun stop() {
        JalririaMessengerService.clearCredentials(ctx)
        JalririaMessengerService.stop(ctx)
    }

    @ReactMethod
    fun setActiveChat(chatId: Int) {
        JalririaMessengerService.setActiveChat(ctx, chatId)
    }

    @ReactMethod
    fun clearActiveChat() {
        // -1 is the value passed to mean no active chat.
        JalririaMessengerService.setActiveChat(ctx, -1)
    }

    @ReactMethod
    fun getLaunchChatId(promise: Promise) {
        // The value is read and then reset to -1, so a second call resolves -1 until MainActivity
        // sets a new chat id.
        val chatId = MainActivity.pendingChatId
        MainActivity.pendingChatId = -1
        promise.resolve(chatId)
    }

    @ReactMethod
    fun getLaunchCall(promise: Promise) {
        // Resolves null when no call id is pending. Otherwise the fields are copied into the map
        // before consumePendingCall runs.
        if (MainActivity.pendingCallId.isBlank()) {
            promise.resolve(null)
            return
        }
        val map = Arguments.createMap()
        map.putString("callId", MainActivity.pendingCallId)
        map.putInt("fromUserId", MainActivity.pendingFromUserId)
        map.putString("callerName", MainActivity.pendingCallerName)
        map.putInt("chatId", MainActivity.pendingCallChatId)
        MainActivity.consumePendingCall()
        promise.resolve(map)
    }
}
