/*
 * Base for the usage tests. It runs them under Robolectric with a MockWebServer standing in as the
 * usage host, and reads uploads back as parsed JSON. Before each test, the shared RemoteConfig's
 * UsageV2Host is pointed at that test's server. After each test, it waits for any running upload
 * to end before shutting the server down.
 */
package flipboard.usage

import com.fasterxml.jackson.databind.ObjectMapper
import flipboard.app.FlipboardApp
import flipboard.service.FlipboardManager
import flipboard.service.RemoteConfig
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
abstract class UsageTest {
    val server = MockWebServer()
    val preferences get() = FlipboardManager.preferences()
    val config get() = RemoteConfig.get()

    @Before
    fun startServer() {
        (server.dispatcher as QueueDispatcher).setFailFast(MockResponse())
        config.UsageV2Host = server.url("/usage").toString()
    }

    @After
    fun stopServer() {
        // Lets the last upload end, lest its events stay cached for the next test
        while (FlipboardApp.services().activeUploadCount.get() > 0) Thread.sleep(10)
        server.shutdown()
    }

    /**
     * Waits up to two seconds for the next request and returns its body as a JSON tree, or null if
     * none arrived.
     */
    fun nextUpload() = server.takeRequest(2, TimeUnit.SECONDS)?.let { ObjectMapper().readTree(it.body.readUtf8()) }

    /**
     * Gives the number of events, then each named property of the first event as text, with - for
     * an absent one. For example, one event whose type is load gives "1 load".
     */
    fun uploaded(vararg names: String) = nextUpload()!!.let { events ->
        "${events.size()} " + names.joinToString(" ") { events[0]["properties"][it]?.asText() ?: "-" }
    }
}
