/*
 * A TimerTask, so it runs each time its timer fires, and each run calls
 * FlipboardUsageManager.startSession.
 */
package flipboard.usage

import java.util.TimerTask

/** Starts a session whose id carries the new day. */
internal class DailyResetTask : TimerTask() {
    override fun run() {
        FlipboardUsageManager.startSession()
    }
}
