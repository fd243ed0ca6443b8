// Stand-in for zendesk.core.Zendesk (Zendesk Support SDK core). The SDK is served only from
// Zendesk's own Maven repository, which is not reachable here, and its requests go to a Zendesk
// account's servers. This one only notes the account settings and keeps the identity in memory; the
// Support stand-in files requests locally under that identity.
package zendesk.core

import android.content.Context
import android.util.Log

enum class Zendesk {
    INSTANCE;

    private var initialized = false
    private var currentIdentity: Identity? = null

    /**
     * Connects the app to a Zendesk account (here: only noted, requests are filed on the device).
     * The identity is kept in memory only, so a new start of the app begins without one.
     */
    @Synchronized
    fun init(context: Context, zendeskUrl: String, applicationId: String, oauthClientId: String) {
        initialized = true
        currentIdentity = null
        Log.i(TAG, "Initialised for $zendeskUrl, application $applicationId, client $oauthClientId (${context.packageName})")
    }

    @Synchronized
    internal fun isInitialized(): Boolean = initialized

    /** Files every following request under [identity]. */
    @Synchronized
    fun setIdentity(identity: Identity) {
        currentIdentity = identity
        Log.i(TAG, "Identity set: $identity")
    }

    /** The identity set last, or null if none has been set. */
    @Synchronized
    internal fun identity(): Identity? = currentIdentity

    companion object {
        private const val TAG = "Zendesk"
    }
}
