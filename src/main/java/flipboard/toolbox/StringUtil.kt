/*
 * Wraps String.format so that callers need not pass the locale each time.
 */
package flipboard.toolbox

import java.util.Locale

object StringUtil {
    // One fixed locale, so that digits are always ASCII.
    fun format(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)
}
