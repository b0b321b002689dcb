/*
 * Caches usage events as JSON in a file and uploads the whole cache in one POST from a single
 * background thread. Subclasses supply the shared fields, the serialization and the upload URL.
 * addToCache stamps the shared fields on each event and appends it to the file. upload reads the
 * cache, posts it, and after a 2xx answer removes only the events it sent. Reads and writes of the
 * file lock on this manager, so appends from other threads can't interleave with the trim that
 * follows an upload. Constructing a subclass makes it the global instance that UsageEvent.submit
 * uses.
 */
package flipboard.toolbox.usage

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors

abstract class UsageManager(context: Context, private val httpClient: OkHttpClient) {
    // JSON values kept until an upload gets a 2xx answer
    private val cache = File(context.filesDir, "usage_events.json")
    /**
     * A single thread, so uploads run one at a time in the order they were queued and never
     * overlap each other's trim.
     */
    private val uploader = Executors.newSingleThreadExecutor()

    init {
        // The most recently constructed manager becomes the instance. Until one exists, reading
        // instance throws because it is lateinit.
        instance = this
    }

    abstract fun getSessionId(): String?
    abstract fun startingUpload()
    abstract fun finishedUpload()
    abstract fun serialize(usageEvent: Any): String?
    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)
    abstract fun getUsageUrl(): String?
    abstract fun getUdid(): String?
    abstract fun getProductType(): UsageEvent.ProductType?
    abstract fun getUserId(): Long
    abstract fun getVersion(): String?
    abstract fun getAppMode(): String?
    abstract fun getActivatedVersion(): String?
    abstract fun getRunningExperiments(): String?
    abstract fun readValues(inputStream: InputStream): MutableList<UsageEvent>?
    abstract fun getFromBriefing(): Boolean?
    abstract fun getReferringCampaign(): String?
    abstract fun getContentGuideEdition(): String?
    abstract fun getNetworkOperatorName(): String?
    abstract fun getNetwork(): String?
    abstract fun isChina(): Boolean

    fun addToCache(events: List<UsageEvent>) {
        val common = mapOf("session_id" to getSessionId(), "udid" to getUdid(), "user_id" to getUserId(),
                "product_type" to getProductType(), "version" to getVersion(), "app_mode" to getAppMode(),
                "activated_version" to getActivatedVersion(), "experiments" to getRunningExperiments(),
                "from_briefing" to getFromBriefing(), "referring_campaign" to getReferringCampaign(),
                "content_guide_edition" to getContentGuideEdition(),
                "network_operator" to getNetworkOperatorName(), "network" to getNetwork())
        // Shared values overwrite any property of the same name the event already had. Null values
        // are skipped by set, so they leave earlier values in place.
        events.forEach { event -> common.forEach { event.set(it.key, it.value) } }
        write(events)
    }

    fun networkBecameAvailable() = upload()

    @Synchronized
    private fun write(events: List<UsageEvent>) {
        // Opened in append mode, so earlier cached events are kept and each event's serialized
        // form follows the last one written.
        FileOutputStream(cache, true).use { out -> events.forEach { serialize(it, out) } }
    }

    @Synchronized
    private fun read() = if (cache.exists()) cache.inputStream().use { readValues(it) }.orEmpty() else emptyList()

    internal fun upload() = uploader.execute {
        // With no URL nothing is sent, and the cache is left as it is.
        val url = getUsageUrl() ?: return@execute
        val events = read()
        if (events.isEmpty()) return@execute
        // startingUpload is called only when there are events to send, and the finally block
        // always pairs it with finishedUpload.
        startingUpload()
        try {
            // All cached events read above go out together as one JSON body.
            val body = serialize(events)!!.toRequestBody("application/json".toMediaType())
            httpClient.newCall(Request.Builder().url(url).post(body).build()).execute().use {
                if (it.isSuccessful) {
                    // Events cached while this upload ran stay for the next one.
                    synchronized(this) {
                        // For example, if 3 events were sent and 2 more were appended meanwhile,
                        // the re-read gives 5, and dropping 3 leaves the 2 newer ones.
                        val rest = read().drop(events.size)
                        // The file is replaced by the remaining events. With none left, an empty
                        // file is written again.
                        cache.delete()
                        write(rest)
                    }
                }
            }
        } catch (e: IOException) {
            // The events stay cached for the next try.
        } finally {
            finishedUpload()
        }
    }

    companion object {
        internal lateinit var instance: UsageManager

        /**
         * For example, 4.0.16, 4226, beta and not debug give 4.0.16.4226-beta.
         */
        fun constructAppVersionString(versionName: String, versionCode: Int, isBeta: Boolean, isDebug: Boolean): String =
                "$versionName.$versionCode" + (if (isBeta) "-beta" else "") + (if (isDebug) "-debug" else "")
    }
}
