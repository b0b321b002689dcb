/*
 * Clamps a float into min..max, so 5 with 0..1 gives 1. coerceIn throws if min is greater than
 * max.
 */
package flipboard.toolbox

object MathUtil {
    fun clamp(value: Float, min: Float, max: Float) = value.coerceIn(min, max)
}
