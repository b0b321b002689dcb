/*
 * Reads the stored experiment names and joins them sorted and comma-separated, or gives null when
 * there are none.
 */
package flipboard.experiments

import flipboard.service.FlipboardManager

object ExperimentRegistry {
    fun runningExperiments(): String? =
            FlipboardManager.preferences().getStringSet("running_experiments", null)?.sorted()?.joinToString(",")?.ifEmpty { null }
}
