package flipboard.usage

import e.c.b_2

import flipboard.io.NetworkEvent

internal object NetworkAvailableAction : b_2<NetworkEvent?> {
    override fun call(networkEvent: NetworkEvent?) {
        // The event itself is ignored; only events the filter passed reach this point.
        FlipboardUsageManager.networkBecameAvailable()
    }
}
