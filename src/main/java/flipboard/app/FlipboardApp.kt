/*
 * Starts the app's shared services once per process and keeps them in companion fields, which
 * other code reads through context() and services(). Both fields are lateinit, so onCreate must
 * run before either accessor is called. It also puts a crash-reporting hook in front of any
 * earlier default uncaught-exception handler.
 */
package flipboard.app

import android.app.Application
import android.content.Context
import flipboard.io.NetworkState
import flipboard.usage.FlipboardUsageManager
import okhttp3.OkHttpClient
import java.util.concurrent.atomic.AtomicInteger

class FlipboardApp : Application() {
    class Services(context: Context) {
        val httpClient = OkHttpClient()
        val activeUploadCount = AtomicInteger()
        val networkState = NetworkState(context)

        fun network(): String? = networkState.network()
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        services = Services(this)
        val usage = FlipboardUsageManager
        // The earlier handler is captured first, so each crash is reported and then still reaches
        // it, for example the platform's own handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            usage.reportCrash(thread, ex)
            previous?.uncaughtException(thread, ex)
        }
    }

    companion object {
        private lateinit var app: FlipboardApp
        private lateinit var services: Services

        fun context(): Context = app

        fun services() = services
    }
}
