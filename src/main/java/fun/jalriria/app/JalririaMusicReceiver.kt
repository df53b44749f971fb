/*
 * Turns notification button broadcasts into JS events through JalririaMusicService.emit. A stop
 * also sends ACTION_STOP to the service so it leaves the foreground and stops itself. Null or
 * unknown actions are ignored.
 */
package `fun`.jalriria.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class JalririaMusicReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            JalririaMusicService.ACTION_TOGGLE -> JalririaMusicService.emit("toggle")
            JalririaMusicService.ACTION_NEXT -> JalririaMusicService.emit("next")
            JalririaMusicService.ACTION_PREV -> JalririaMusicService.emit("prev")
            JalririaMusicService.ACTION_STOP -> {
                JalririaMusicService.emit("stop")
                JalririaMusicService.clear(context)
            }
            JalririaMusicService.ACTION_SHUFFLE -> JalririaMusicService.emit("shuffle")
        }
    }
}
