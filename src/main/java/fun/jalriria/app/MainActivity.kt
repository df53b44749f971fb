package `fun`.jalriria.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
    companion object {
        /**
         * Companion fields outlive any single activity instance. A chat id of -1 and a blank call
         * id both mean nothing is pending.
         */
        @JvmField var pendingChatId: Int = -1
        @JvmField var pendingCallId: String = ""
        @JvmField var pendingFromUserId: Int = 0
        @JvmField var pendingCallerName: String = ""
        @JvmField var pendingCallChatId: Int = 0

        /**
         * Returns true at most once per captured call and resets every call field. pendingChatId
         * is left untouched.
         */
        fun consumePendingCall(): Boolean {
            if (pendingCallId.isBlank()) return false
            pendingCallId = ""
            pendingFromUserId = 0
            pendingCallerName = ""
            pendingCallChatId = 0
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set the theme to AppTheme BEFORE onCreate.
        setTheme(R.style.AppTheme)
        super.onCreate(null)
        captureLaunchIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Lets later getIntent() calls see the newest intent rather than the one that first
        // launched the activity.
        setIntent(intent)
        captureLaunchIntent(intent)
    }

    private fun captureLaunchIntent(intent: Intent?) {
        // Call intents also carry "chatId", so this branch runs first. It stores that id as
        // pendingCallChatId and clears pendingChatId, so the call is not also opened as a plain
        // chat.
        if (intent?.getBooleanExtra("incomingCall", false) == true) {
            pendingCallId = intent.getStringExtra("callId") ?: ""
            pendingFromUserId = intent.getIntExtra("fromUserId", 0)
            pendingCallerName = intent.getStringExtra("callerName") ?: ""
            pendingCallChatId = intent.getIntExtra("chatId", 0)
            pendingChatId = -1
            return
        }
        val cid = intent?.getIntExtra("chatId", -1) ?: -1
        // Only positive ids count. Opening a plain chat discards any pending call so a stale call
        // is not picked up later.
        if (cid > 0) {
            pendingChatId = cid
            clearPendingCall()
        }
    }

    private fun clearPendingCall() {
        pendingCallId = ""
        pendingFromUserId = 0
        pendingCallerName = ""
        pendingCallChatId = 0
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "main"

    /**
     * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
     * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        ReactActivityDelegateWrapper(
            this,
            false,
            object : DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            ) {}
        )

    /**
     * Align back behavior to Android 11.
     */
    override fun invokeDefaultOnBackPressed() {
        // On Android 11 (API 30) and below, back sends the task to the background instead of
        // finishing. The default is used only if moving fails.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            // Minimize rather than solely back behavior when backing out of activity
            if (!moveTaskToBack(false)) {
                super.invokeDefaultOnBackPressed()
            }
            return
        }
        super.invokeDefaultOnBackPressed()
    }
}
