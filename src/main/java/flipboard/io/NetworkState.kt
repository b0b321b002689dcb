/*
 * Listens for connectivity broadcasts, republishes each one on an Rx stream, and reports the
 * active network's type name. The receiver is registered in the constructor with the given
 * context, so creating the object is enough to start receiving. The subject is hot, so subscribers
 * only see changes broadcast after they subscribe.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import rx.Observable
import rx.subjects.PublishSubject

class NetworkState(context: Context) : BroadcastReceiver() {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val events = PublishSubject.create<NetworkEvent>()

    init {
        context.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun events(): Observable<NetworkEvent> = events

    fun network(): String? = connectivity.activeNetworkInfo?.typeName

    override fun onReceive(context: Context, intent: Intent) {
        // A change that leaves no active network, or one that is not connected, still emits a
        // plain NetworkEvent, so subscribers must check the subtype.
        events.onNext(if (connectivity.activeNetworkInfo?.isConnected == true) NetworkAvailableEvent() else NetworkEvent())
    }
}
