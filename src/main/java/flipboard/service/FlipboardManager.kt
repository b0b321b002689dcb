/*
 * Plain value types, plus a singleton that reads app state (account id, udid, edition, app mode
 * and versions) from the private flipboard shared preferences. Every read goes through
 * preferences(), which needs FlipboardApp.onCreate to have run first. Nav state lives only in
 * memory as one mutable object that all callers share.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import flipboard.app.FlipboardApp
import java.util.UUID

class Account(val userId: Int)

class Edition(val locale: String?)

class NavState(var lastSectionId: String? = null, var lastItemId: String? = null,
               var lastItemSourceUrl: String? = null, var lastEnteredScreen: String? = null)

object FlipboardManager {
    const val PREF_FROM_BRIEFING = "from_briefing"
    const val PREF_REFERRING_CAMPAIGN = "referring_campaign"
    private val navState = NavState()

    val appMode: String?
        get() = preferences().getString("app_mode", null)

    fun preferences(): SharedPreferences = FlipboardApp.context().getSharedPreferences("flipboard", Context.MODE_PRIVATE)

    /**
     * Synchronized so that two first callers can't each make a different id. The id is made once
     * and saved asynchronously with apply.
     */
    @Synchronized
    fun udid(): String = preferences().getString("udid", null)
            ?: UUID.randomUUID().toString().also { preferences().edit().putString("udid", it).apply() }

    /**
     * A user counts as a guest exactly when no uid is stored.
     */
    fun isGuest() = !preferences().contains("uid")

    /**
     * With no stored uid, as for a guest, the account id is 0.
     */
    fun currentAccount() = Account(preferences().getInt("uid", 0))

    fun activatedVersion(): String? = preferences().getString("activated_version", null)

    fun currentEdition(): Edition? = preferences().getString("edition_locale", null)?.let { Edition(it) }

    fun navState() = navState
}
