/*
 * Connectivity events, where NetworkAvailableEvent marks a connected network and the base type
 * marks any other change.
 */
package flipboard.io

open class NetworkEvent

class NetworkAvailableEvent : NetworkEvent()
