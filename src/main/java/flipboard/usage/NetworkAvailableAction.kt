/*
 * Reacts to every network event it receives, null included, by calling
 * FlipboardUsageManager.networkBecameAvailable.
 */
package flipboard.usage

import rx.functions.Action1

import flipboard.io.NetworkEvent

internal object NetworkAvailableAction : Action1<NetworkEvent?> {
    override fun call(networkEvent: NetworkEvent?) {
        FlipboardUsageManager.networkBecameAvailable()
    }
}
