package flipboard.usage

import e.c.g

import flipboard.io.NetworkAvailableEvent
import flipboard.io.NetworkEvent

internal object NetworkEventFilter : g<NetworkEvent, Boolean> {
    override fun call(networkEvent: NetworkEvent?): Boolean {
        // Only NetworkAvailableEvent passes; any other event, or null, is dropped.
        return networkEvent is NetworkAvailableEvent
    }
}
