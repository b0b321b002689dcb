/*
 * Passes only NetworkAvailableEvent instances, so null and all other network events are dropped
 * before NetworkAvailableAction runs.
 */
package flipboard.usage

import rx.functions.Func1

import flipboard.io.NetworkAvailableEvent
import flipboard.io.NetworkEvent

internal object NetworkEventFilter : Func1<NetworkEvent, Boolean> {
    override fun call(networkEvent: NetworkEvent?): Boolean {
        return networkEvent is NetworkAvailableEvent
    }
}
