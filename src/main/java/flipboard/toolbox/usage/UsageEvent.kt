/*
 * A usage record made of an action, a category and an insertion-ordered map of extra properties.
 * Properties are added through set, keyed by a CommonEventData name or by any string. submit hands
 * the event to the single UsageManager instance, which stamps the shared fields on it, caches it
 * on disk and queues an upload.
 */
package flipboard.toolbox.usage

class UsageEvent(var event_action: EventAction? = null, var event_category: EventCategory? = null) {
    var properties: MutableMap<String, Any> = LinkedHashMap()

    enum class ProductType { android }
    enum class EventAction { crash_report }
    enum class EventCategory { general, performance }
    enum class CommonEventData { section_id, item_id, url, nav_from, type, target_id, stream_id, partner_id, item_partner_id, time_spent }

    /**
     * The key is the constant's name, so section_id is stored as "section_id".
     */
    fun set(key: CommonEventData, value: Any?) = set(key.name, value)

    // Nulls are not recorded, so the JSON leaves them out.
    fun set(key: String, value: Any?): UsageEvent = apply { if (value != null) properties[key] = value }

    /**
     * The event is cached before the upload is queued, so it is kept even if the upload fails.
     */
    fun submit() {
        UsageManager.instance.addToCache(listOf(this))
        UsageManager.instance.upload()
    }

    companion object {
        fun create(action: EventAction, category: EventCategory) = UsageEvent(action, category)
    }
}
