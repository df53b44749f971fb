/*
 * A foreground service polls a messenger HTTP API on one background thread and posts notifications
 * for new chat messages and incoming call offers. The companion helpers write the token, user id,
 * API base and open chat to a private preferences file, and the poll thread rereads them every
 * cycle, so a change takes effect on the next cycle without a restart. onStartCommand puts the
 * service in the foreground, holds a partial wake lock and starts the thread; onDestroy stops the
 * loop, interrupts the thread and releases the lock. The same preferences hold per-chat last-seen
 * timestamps and per-call notified flags, which stop the same event from notifying twice.
 */
package `fun`.jalriria.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

class JalririaMessengerService : Service() {
  /**
   * Set to true by startPolling and back to false by onDestroy or when the loop exits, so at most
   * one poll thread runs at a time.
   */
  private val running = AtomicBoolean(false)
  private var pollThread: Thread? = null
  private var wakeLock: PowerManager.WakeLock? = null

  companion object {
    const val PREFS = "jalriria_bg"
    const val KEY_TOKEN = "token"
    const val KEY_USER_ID = "user_id"
    const val KEY_API_BASE = "api_base"
    /**
     * When unset it reads as -1, and messages in the chat with this id never raise a notification.
     */
    const val KEY_ACTIVE_CHAT = "active_chat_id"

    const val DEFAULT_API = "https://messenger.example"
    const val CHANNEL_SERVICE = "jalriria_service"
    const val CHANNEL_MESSAGES = "messages"
    const val CHANNEL_CALLS = "calls"

    const val NOTIF_SERVICE_ID = 1001
    /**
     * Message ids are 2000 + chatId, so chat 7 gets id 2007 and a newer message there replaces the
     * older notification; call ids are 3000 + callId.hashCode().
     */
    const val MESSAGE_NOTIF_BASE = 2000
    const val CALL_NOTIF_BASE = 3000
    /**
     * Each cycle sleeps once for this long: either in an early-continue branch or at the end of
     * the loop.
     */
    const val POLL_MS = 3000L

    private const val TAG = "JalririaService"

    /**
     * On Android O and later the service must call startForeground soon after this, which
     * onStartCommand does first.
     */
    fun start(ctx: Context) {
      val intent = Intent(ctx, JalririaMessengerService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ctx.startForegroundService(intent)
      } else {
        ctx.startService(intent)
      }
    }

    fun stop(ctx: Context) {
      ctx.stopService(Intent(ctx, JalririaMessengerService::class.java))
    }

    fun saveCredentials(ctx: Context, token: String, userId: Int, apiBase: String) {
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_TOKEN, token)
        .putInt(KEY_USER_ID, userId)
        .putString(KEY_API_BASE, apiBase)
        .apply()
    }

    /**
     * Wipes every key in the file, including chat timestamps and call flags, so the loop idles
     * until credentials are saved again.
     */
    fun clearCredentials(ctx: Context) {
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun setActiveChat(ctx: Context, chatId: Int) {
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putInt(KEY_ACTIVE_CHAT, chatId)
        .apply()
    }

  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createChannels()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This runs on every start command, so repeated start calls only refresh the foreground
    // notification.
    startForeground(NOTIF_SERVICE_ID, buildServiceNotification())
    acquireWakeLock()
    startPolling()
    // After being killed the service is recreated with a null intent, which is fine because the
    // intent is unused.
    return START_STICKY
  }

  override fun onDestroy() {
    running.set(false)
    // The interrupt wakes a thread that is sleeping or blocked in sleep, and it leaves the loop
    // through the InterruptedException branches.
    pollThread?.interrupt()
    pollThread = null
    if (wakeLock?.isHeld == true) {
      wakeLock?.release()
    }
    wakeLock = null
    super.onDestroy()
  }

  private fun acquireWakeLock() {
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
    // Every start request lands here: one lock per service, which onDestroy releases. Without
    // reference counting, acquiring it again only renews its timeout.
    wakeLock =
      (wakeLock ?: pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalriria:messenger")).apply {
        setReferenceCounted(false)
        // 10 * 60 * 60 * 1000 = 36,000,000 ms, a ten-hour cap after which the lock lapses unless a
        // new start request renews it.
        acquire(10 * 60 * 60 * 1000L)
      }
  }

  private fun startPolling() {
    // getAndSet returns the old value, so a second call while the loop runs returns here; after
    // the loop ends, a later call starts a fresh thread.
    if (running.getAndSet(true)) return
    pollThread =
      Thread {
          // The first complete cycle only records timestamps, so chats that already had messages
          // do not notify at startup; an early continue or an exception keeps it true.
          var firstCycle = true
          while (running.get() && !Thread.currentThread().isInterrupted) {
            try {
              val prefs = prefs()
              val token = prefs.getString(KEY_TOKEN, null)
              val userId = prefs.getInt(KEY_USER_ID, -1)
              val apiBase = prefs.getString(KEY_API_BASE, DEFAULT_API) ?: DEFAULT_API
              val activeChat = prefs.getInt(KEY_ACTIVE_CHAT, -1)

              if (token.isNullOrBlank() || userId < 0) {
                Thread.sleep(POLL_MS)
                continue
              }

              val chatsJson = httpGet("$apiBase/api/chats", token)
              if (chatsJson == null) {
                Thread.sleep(POLL_MS)
                continue
              }

              // A body that is not a JSON object throws here and is logged by the generic catch
              // below.
              val root = JSONObject(chatsJson)
              val chats = root.optJSONArray("chats")
              if (chats == null) {
                Thread.sleep(POLL_MS)
                continue
              }

              for (i in 0 until chats.length()) {
                val chat = chats.getJSONObject(i)
                val chatId = chat.optInt("id", -1)
                val lastMessageAt = chat.optString("lastMessageAt", "")
                val lastSenderId = chat.optInt("lastSenderId", -1)
                val lastMessage = chat.optString("lastMessage", "")

                if (chatId < 0) continue
                // Chats without a timestamp or sender are skipped, and their stored key is left as
                // it was.
                if (lastMessageAt.isBlank() || lastSenderId < 0) continue

                // Проверяем что lastMessageAt изменилось с момента последней проверки

                val key = "chat_last_$chatId"
                // A chat first seen after startup has "" stored, so any non-blank timestamp
                // compares greater and notifies.
                val prev = prefs.getString(key, "") ?: ""
                if (firstCycle) {
                  prefs.edit().putString(key, lastMessageAt).apply()
                  continue
                }

                // This is a plain string comparison, so it follows time order only while the
                // server sends timestamps in one fixed-width format.
                if (lastMessageAt > prev) {
                  prefs.edit().putString(key, lastMessageAt).apply()
                  // Own messages and the chat open on screen don't notify.
                  if (lastSenderId != userId && chatId != activeChat) {
                    showMessageNotification(chatId, chatTitle(chat), lastMessage)
                  }
                }
              }

              // Calls are checked only in cycles where the chat list was fetched and parsed.
              pollIncomingCalls(token, apiBase)
              firstCycle = false
            } catch (e: InterruptedException) {
              break
            } catch (e: Exception) {
              // Any other failure, including IOException from httpGet, is logged, and the loop
              // keeps going after the normal sleep.
              Log.w(TAG, "poll error: ${e.message}")
            }
            try {
              Thread.sleep(POLL_MS)
            } catch (_: InterruptedException) {
              break
            }
          }
          // Lets a later startPolling create a new thread once this one has stopped.
          running.set(false)
        }
        .apply {
          name = "JalririaPoll"
          isDaemon = true
          start()
        }
  }

  private fun chatTitle(chat: JSONObject): String {
    if (chat.optString("type") == "group") {
      // The fallback applies only when the key is missing; a blank title is returned as it is.
      return chat.optString("title", "Группа")
    }
    val partner = chat.optJSONObject("partner")
    // optString gives "" for a missing key, so blank names fall through too.
    return partner?.optString("displayName")?.ifBlank { null }
      ?: partner?.optString("nickname")?.ifBlank { null }
      ?: "Jalriria"
  }

  private fun pollIncomingCalls(token: String, apiBase: String) {
    val body = httpGet("$apiBase/api/signal/peek", token) ?: return
    val signals: JSONArray
    try {
      // The peek response must be a top-level array; otherwise call handling is skipped for this
      // cycle.
      signals = JSONArray(body)
    } catch (_: Exception) {
      return
    }

    val prefs = prefs()
    for (i in 0 until signals.length()) {
      val sig = signals.optJSONObject(i) ?: continue
      if (sig.optString("type") != "offer") continue
      val callId = sig.optString("call_id", "")
      if (callId.isBlank()) continue
      val key = "call_notified_$callId"
      if (prefs.getBoolean(key, false)) continue
      // The flag is set before the notification is built, so a call is never retried even if no
      // notification is shown; flags stay until clearCredentials.
      prefs.edit().putBoolean(key, true).apply()

      val payload = sig.optJSONObject("payload")
      val callerName = payload?.optString("callerName", "")?.ifBlank { "Неизвестный" } ?: "Неизвестный"
      // A missing sender or chat id is passed to the activity as 0.
      val fromUserId = sig.optInt("from_user_id", 0)
      val chatId = payload?.optInt("chatId", 0) ?: 0
      showCallNotification(callId, callerName, fromUserId, chatId)
    }
  }

  private fun showCallNotification(callId: String, callerName: String, fromUserId: Int, chatId: Int) {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      flags =
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_NEW_TASK
      putExtra("incomingCall", true)
      putExtra("callId", callId)
      putExtra("fromUserId", fromUserId)
      putExtra("callerName", callerName)
      putExtra("chatId", chatId)
    } ?: return
    val pi = PendingIntent.getActivity(
      this,
      callId.hashCode(),
      launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val title = "📹 Входящий звонок"
    val text = "$callerName звонит вам"

    val notification =
      NotificationCompat.Builder(this, CHANNEL_CALLS)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setAutoCancel(true)
        .setContentIntent(pi)
        .setVibrate(
          longArrayOf(0, 500, 200, 500, 200, 500)
        )
        .setDefaults(NotificationCompat.DEFAULT_SOUND)
        .setOngoing(true)
        .build()

    nm.notify(CALL_NOTIF_BASE + callId.hashCode(), notification)
  }

  private fun showMessageNotification(chatId: Int, title: String, text: String) {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      flags =
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_NEW_TASK
      putExtra("chatId", chatId)
    } ?: return
    val pi = PendingIntent.getActivity(
      this,
      chatId,
      launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val notifTitle = "Вам написали"
    // For example, title "Group" with text "hi" gives "Group: hi", and a blank text gives only
    // "Group".
    val body = if (text.isNotBlank()) "$title: $text" else title

    // Строим уведомление
    val builder =
      NotificationCompat.Builder(this, CHANNEL_MESSAGES)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(notifTitle)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setContentIntent(pi)
        .setVibrate(
          longArrayOf(0, 250, 120, 250)
        )

    // Устанавливаем звук для Android < 8.0 (где он привязан к уведомлению)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      val soundUri = Uri.parse("android.resource://$packageName/${R.raw.message_sound}")
      builder.setSound(soundUri)
    }

    nm.notify(MESSAGE_NOTIF_BASE + chatId, builder.build())
  }

  private fun buildServiceNotification(): Notification {
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pi =
      PendingIntent.getActivity(
        this,
        0,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    return NotificationCompat.Builder(this, CHANNEL_SERVICE)
      .setSmallIcon(R.drawable.notification_icon)
      .setContentTitle("Jalriria")
      .setContentText(" ")
      .setOngoing(true)
      .setSilent(true)
      .setShowWhen(false)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setVisibility(NotificationCompat.VISIBILITY_SECRET)
      .setContentIntent(pi)
      .build()
  }

  private fun createChannels() {
    // Notification channels exist only on O and later; older versions set sound and vibration on
    // each notification instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val service =
      NotificationChannel(
        CHANNEL_SERVICE,
        "Фоновый сервис Jalriria",
        NotificationManager.IMPORTANCE_MIN
      ).apply {
        description = "Служебный канал"
        setShowBadge(false)
        enableLights(false)
        enableVibration(false)
        setSound(null, null)
      }

    // Звук канала сообщений
    val soundUri = Uri.parse("android.resource://$packageName/${R.raw.message_sound}")

    val messages =
      NotificationChannel(
        CHANNEL_MESSAGES,
        "Сообщения Jalriria",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "Уведомления о новых сообщениях"
        enableVibration(true)
        vibrationPattern = longArrayOf(0, 250, 120, 250)
        setSound(
          soundUri,
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        enableLights(true)
        // The colour is an ARGB value with full alpha, converted to the Int the setter expects.
        lightColor = 0xFF6AB3F3.toInt()
      }

    val calls =
      NotificationChannel(
        CHANNEL_CALLS,
        "Входящие звонки",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "Уведомления о входящих видеозвонках"
        enableVibration(true)
        vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 500)
        setSound(
          Settings.System.DEFAULT_RINGTONE_URI,
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        enableLights(true)
        lightColor = 0xFF43A047.toInt()
        setBypassDnd(true)
      }

    nm.createNotificationChannel(service)
    nm.createNotificationChannel(messages)
    nm.createNotificationChannel(calls)
  }

  private fun httpGet(urlStr: String, token: String): String? {
    val conn = URL(urlStr).openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    // Connect and read limits of 12 seconds each bound how long one request can stall a cycle.
    conn.connectTimeout = 12000
    conn.readTimeout = 12000
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.setRequestProperty("Accept", "application/json")
    return try {
      val code = conn.responseCode
      // A non-2xx body is read but then dropped, so callers see only null for any failing status.
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      // A response with no body has no error stream.
      val text = stream?.bufferedReader()?.use { it.readText() }
      if (code in 200..299) text else null
    } finally {
      // Runs even when responseCode throws, and that exception then propagates to the poll loop's
      // catch.
      conn.disconnect()
    }
  }

  /**
   * Looked up on each use, so the poll thread sees values the companion helpers wrote.
   */
  private fun prefs(): SharedPreferences =
    getSharedPreferences(PREFS, Context.MODE_PRIVATE)

}
