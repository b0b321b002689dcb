/*
 * Loads one RemoteConfig from the remote_config.properties classpath resource on the first get().
 * Every caller receives that same mutable instance, so setting a field changes it for all of them.
 */
package flipboard.service

import java.util.Properties

class RemoteConfig(var UsageV2Host: String?, var PerformanceUsageSample: Float) {
    companion object {
        private val config by lazy {
            val settings = Properties().apply { RemoteConfig::class.java.getResourceAsStream("/remote_config.properties").use { load(it) } }
            RemoteConfig(settings.getProperty("UsageV2Host"), settings.getProperty("PerformanceUsageSample").toFloat())
        }

        fun get() = config
    }
}
