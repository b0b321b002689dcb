/*
 * Covers the crash path end to end. The crash handler installed at app start writes a crash_report
 * event to the cache file. No upload happens while the network is down. Each connected broadcast
 * then triggers an upload: a 500 answer keeps the event cached, and the next successful one
 * empties the cache. The second upload's properties are checked against the nav state, the
 * exception class, the crashing thread and the session id. A final broadcast confirms that nothing
 * is left to send.
 */
package flipboard.usage

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState.CONNECTED
import android.os.Looper
import flipboard.app.FlipboardApp
import flipboard.service.FlipboardManager
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

class NetworkTest : UsageTest() {
    /**
     * Sets the shadowed active network to connected Wi-Fi or to none, sends the connectivity
     * broadcast, and idles the main looper so NetworkState's receiver handles it before returning.
     */
    private fun broadcast(connected: Boolean) {
        val context = FlipboardApp.context()
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
                if (connected) ShadowNetworkInfo.newInstance(CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) else null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun crashIsCachedAndUploadedOnceNetworkAndHostAnswer() {
        FlipboardManager.navState().apply { lastSectionId = "s"; lastItemId = "i"; lastItemSourceUrl = "u"; lastEnteredScreen = "f" }
        // Calls the default handler directly, as a crash on a thread named worker would, without
        // actually throwing.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), IllegalStateException())
        assertEquals(true, File(FlipboardApp.context().filesDir, "usage_events.json").readText().contains("crash_report"))
        broadcast(false)
        // With no network, no request reaches the server within the two-second wait.
        assertEquals(null, nextUpload())
        // The first connected broadcast gets this 500, so the event stays cached. The second gets
        // the fail-fast default answer and succeeds.
        server.enqueue(MockResponse().setResponseCode(500))
        broadcast(true)
        broadcast(true)
        // The request answered with 500 carried the one cached event.
        assertEquals("1 ", uploaded())
        // The successful request resends that same event. Its type is the exception class and its
        // target_id is the crashing thread's name.
        assertEquals("1 s i u f java.lang.IllegalStateException worker " + FlipboardUsageManager.getSessionId(),
                uploaded("section_id", "item_id", "url", "nav_from", "type", "target_id", "session_id"))
        // The successful upload emptied the cache, so this broadcast finds no events and sends
        // nothing.
        broadcast(true)
        assertEquals(null, nextUpload())
    }
}
