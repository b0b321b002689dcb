/*
 * Adapts the shared UsageManager to this app. Its overrides supply each event's context (udid,
 * user, session id, version, locale, network and experiments) from app services, remote config and
 * preferences, and route serialization through UsageSerializer. Creating the singleton does three
 * things: it starts a session, schedules DailyResetTask on a "usage" timer for just after
 * midnight, and subscribes to network events so that networkBecameAvailable runs when a network
 * becomes available. startSession counts launches in preferences and derives the id that
 * getSessionId reports. Performance reports are gated by isSampled and the remotely configured
 * rate, while crash reports are cached without sampling.
 */
package flipboard.usage

import android.content.Context
import android.telephony.TelephonyManager

import flipboard.experiments.ExperimentRegistry
import flipboard.experiments.SamplingUtil
import flipboard.app.FlipboardApp
import flipboard.json.UsageEventConverter
import flipboard.json.UsageSerializer
import flipboard.service.FlipboardManager
import flipboard.service.RemoteConfig
import flipboard.toolbox.MathUtil
import flipboard.toolbox.StringUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager

import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer

object FlipboardUsageManager : UsageManager(FlipboardApp.context(), FlipboardApp.services().httpClient) {
    override fun getSessionId(): String? {
        return sessionId
    }

    /**
     * Increments the upload counter kept by the shared services. Each call needs a matching
     * finishedUpload, or the count stays raised.
     */
    override fun startingUpload() {
        FlipboardApp.services().activeUploadCount.incrementAndGet()
    }

    override fun finishedUpload() {
        FlipboardApp.services().activeUploadCount.decrementAndGet()
    }

    override fun serialize(usageEvent: Any): String? {
        return UsageSerializer.toJson(usageEvent)
    }

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        UsageSerializer.writeJson(usageEvent, outputStream)
    }

    override fun getUsageUrl(): String? {
        return RemoteConfig.get().UsageV2Host
    }

    override fun getUdid(): String? {
        return FlipboardManager.udid()
    }

    override fun getProductType(): UsageEvent.ProductType? {
        return UsageEvent.ProductType.android
    }

    override fun getUserId(): Long {
        // Guests report user id 0 rather than an account id.
        return if (!FlipboardManager.isGuest()) FlipboardManager.currentAccount().userId.toLong() else 0L
    }

    override fun getVersion(): String? {
        return appVersion
    }

    override fun getAppMode(): String? {
        return FlipboardManager.appMode
    }

    override fun getActivatedVersion(): String? {
        return FlipboardManager.activatedVersion()
    }

    override fun getRunningExperiments(): String? {
        return ExperimentRegistry.runningExperiments()
    }

    override fun readValues(inputStream: InputStream): MutableList<UsageEvent>? {
        return UsageEventConverter.toList(UsageSerializer.readValues(inputStream, UsageEvent::class.java))
    }

    override fun getFromBriefing(): Boolean? {
        // Returns true when the preference is set, and null rather than false when it is not.
        return if (FlipboardManager.preferences().getBoolean(FlipboardManager.PREF_FROM_BRIEFING, false)) true else null
    }

    override fun getReferringCampaign(): String? {
        return FlipboardManager.preferences().getString(FlipboardManager.PREF_REFERRING_CAMPAIGN, null)
    }

    /**
     * Prefers the current edition's locale. With no edition, or an edition whose locale is null,
     * it falls back to the stored content_guide_locale preference, which may itself be null.
     */
    override fun getContentGuideEdition(): String? {
        val currentEdition = FlipboardManager.currentEdition()
        if (currentEdition != null) {
            val locale: String? = currentEdition.locale
            if (locale != null) {
                return locale
            }
        }
        return FlipboardManager.preferences().getString("content_guide_locale", null)
    }

    override fun getNetworkOperatorName(): String? {
        return (FlipboardApp.context().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
    }

    override fun getNetwork(): String? {
        return FlipboardApp.services().network()
    }

    override fun isChina(): Boolean {
        return false
    }

    /**
     * Builds a crash event from the last navigation state, with the exception class name as type
     * and the thread name as target_id. It hands the event straight to addToCache as a one-element
     * list instead of submitting it, and no sampling applies.
     */
    fun reportCrash(thread: Thread, ex: Throwable) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.section_id, FlipboardManager.navState().lastSectionId)
                .set(UsageEvent.CommonEventData.item_id, FlipboardManager.navState().lastItemId)
                .set(UsageEvent.CommonEventData.url, FlipboardManager.navState().lastItemSourceUrl)
                .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.navState().lastEnteredScreen)
                .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                .set(UsageEvent.CommonEventData.target_id, thread.name)
        addToCache(listOf(usageEvent))
    }

    /**
     * Declared above init so that its null initializer runs first. If it were moved below init, it
     * would overwrite the id that startSession sets during construction.
     */
    private var sessionId: String? = null

    init {
        // first run one minute after the next midnight, then once a day
        val calendar = Calendar.getInstance()
        // Seconds are ignored, so at 22:30:45 elapsed is 80,940,000 ms, the same as at 22:30:00,
        // and delay is 5,460,000 ms (91 minutes, at 00:01).
        val elapsed = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000L + calendar.get(Calendar.MINUTE) * 60 * 1000L - 60 * 1000L
        // Elapsed peaks during the 23:59 minute, so delay drops to two minutes there and never
        // goes negative.
        val delay = 24 * 60 * 60 * 1000 - elapsed
        // After the first run, the task repeats every 24 hours with fixed-delay scheduling on its
        // own java.util.Timer thread.
        Timer("usage").schedule(DailyResetTask(), delay, 24 * 60 * 60 * 1000L)
        // Starting the session here means getSessionId is non-null as soon as the object exists.
        startSession()
        // Only network-available events pass NetworkEventFilter, and each one that passes calls
        // networkBecameAvailable through NetworkAvailableAction.
        FlipboardApp.services().networkState.events()
                .filter(NetworkEventFilter)
                .subscribe(NetworkAvailableAction)
    }

    /**
     * Computed through AppVersionProvider on first use and then reused by getVersion.
     */
    private val appVersion by lazy(AppVersionProvider)

    /**
     * Counts a launch and sets a new session id. JvmStatic lets Java callers start a fresh session
     * too.
     */
    @JvmStatic
    fun startSession() {
        val preferences = FlipboardManager.preferences()
        val launchCount = preferences.getInt("launchCount", 0)
        val currentVersionLaunchCount = preferences.getInt("currentVersionLaunchCount", 0)
        // Both counters are read before the edit, so the id below uses the incremented launch
        // count. The apply call writes the preferences asynchronously.
        preferences.edit()
                .putInt("launchCount", launchCount + 1)
                .putInt("currentVersionLaunchCount", currentVersionLaunchCount + 1)
                .apply()
        val calendar = Calendar.getInstance()
        // The parts are the year modulo 100, the day of the year and the launch number modulo 100.
        // On day 45 with a stored launchCount of 99, the middle part is 045 and the ending is 00,
        // so endings repeat every 100 launches.
        sessionId = StringUtil.format(
                "%02d-%03d-%02d", calendar.get(Calendar.YEAR) % 100, calendar.get(Calendar.DAY_OF_YEAR), (launchCount + 1) % 100)
    }

    private fun samplingRate(): Float {
        return if ("store" != "play-beta") {
            MathUtil.clamp(RemoteConfig.get().PerformanceUsageSample, 0f, 1f)
        } else {
            1f
        }
    }

    @JvmStatic
    val isSampled: Boolean
        get() {
            val rate = samplingRate()
            // Rates of exactly 0 and 1 skip sampling. Any other rate becomes a threshold out of
            // 1000, passed with the device udid: 0.25 gives 250, and any rate below 0.001
            // truncates to 0.
            return when (rate) {
                0f -> false
                1f -> true
                else -> SamplingUtil.sample(0, FlipboardManager.udid(), 1000, 1, (rate * 1000).toInt())
            }
        }

    @JvmStatic
    fun reportPerformance(action: UsageEvent.EventAction,
                          type: String?,
                          section_id: String?,
                          partner_id: String?,
                          item_partner_id: String?,
                          url: String?,
                          time_spent: Long) {
        // don't always sample for real builds in "store" flavor
        if (isSampled) {
            UsageEvent.create(action, UsageEvent.EventCategory.performance).apply {
                set(UsageEvent.CommonEventData.type, type)
                set(UsageEvent.CommonEventData.stream_id, null)
                set(UsageEvent.CommonEventData.section_id, section_id)
                set(UsageEvent.CommonEventData.partner_id, partner_id)
                set(UsageEvent.CommonEventData.item_partner_id, item_partner_id)
                set(UsageEvent.CommonEventData.url, url)
                set(UsageEvent.CommonEventData.time_spent, time_spent)
                set("sample_rate", samplingRate())
                set("count", 1)
            }.submit()
        }
    }

    @JvmStatic
    fun reportPerformanceCount(action: UsageEvent.EventAction,
                               type: String?) {
        // don't always sample for real builds in "store" flavor
        if (isSampled) {
            // Uses the same sampling gate as reportPerformance, but sets only type, count and
            // sample rate.
            UsageEvent.create(action, UsageEvent.EventCategory.performance).apply {
                set(UsageEvent.CommonEventData.type, type)
                set("count", 1)
                set("sample_rate", samplingRate())
            }.submit()
        }
    }
}
