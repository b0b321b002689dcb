/*
 * Checks what app start leaves behind: one launch in both launch counters, a session id made of
 * the year, the day of the year and a two-digit counter, and a running thread named usage. Running
 * the daily reset task then adds a second launch to both counters and a second session.
 */
package flipboard.usage

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class StartTest : UsageTest() {
    @Test
    fun startCountsLaunchAndDailyResetStartsNewSession() {
        // Two-digit year and day of year, each followed by a dash, which is the prefix the session
        // id is expected to start with.
        val day = "%ty-%<tj-".format(Calendar.getInstance())
        val counts = { "${preferences.getInt("launchCount", 0)} ${preferences.getInt("currentVersionLaunchCount", 0)} " }
        assertEquals("1 1 ${day}01", counts() + FlipboardUsageManager.getSessionId())
        assertEquals(true, Thread.getAllStackTraces().keys.any { it.name == "usage" })
        DailyResetTask().run()
        // The reset raises both counters and the session number to 2 while keeping the same day
        // prefix.
        assertEquals("2 2 ${day}02", counts() + FlipboardUsageManager.getSessionId())
    }
}
