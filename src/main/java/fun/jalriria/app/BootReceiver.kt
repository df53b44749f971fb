/*
 * Declares a broadcast receiver whose onReceive ignores every broadcast it gets.
 */
package `fun`.jalriria.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    // Intentionally does nothing.
  }
}
