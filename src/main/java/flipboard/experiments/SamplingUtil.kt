/*
 * Puts an id and udid pair into bucket 1..buckets and tells whether that bucket lies in low..high.
 */
package flipboard.experiments

object SamplingUtil {
    fun sample(id: Int, udid: String, buckets: Int, low: Int, high: Int): Boolean =
            Math.floorMod("$id:$udid".hashCode(), buckets) + 1 in low..high
}
