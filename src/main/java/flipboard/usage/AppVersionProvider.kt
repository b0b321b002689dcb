/*
 * Supplies the app version string, built from fixed build values by
 * UsageManager.constructAppVersionString, for use as a lazy initializer.
 */
package flipboard.usage

import flipboard.toolbox.usage.UsageManager

internal object AppVersionProvider: () -> String {
    override operator fun invoke(): String {
        return UsageManager.constructAppVersionString(
                "4.0.16",
                4226,
                false,
                false)
    }
}
