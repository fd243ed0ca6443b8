// Stand-in for zendesk.support.Support (Zendesk Support SDK). The SDK is served only from Zendesk's
// own Maven repository, which is not reachable here, and files tickets on a Zendesk account's
// servers. This one keeps every request it is sent in sentRequests (and logs it).
package zendesk.support

import android.util.Log

import java.util.Collections

import zendesk.core.Identity
import zendesk.core.Zendesk

enum class Support {
    INSTANCE;

    /** A request as it was sent: what the app filled in and the identity set at that time. */
    data class SentRequest(
        val id: String,
        val subject: String?,
        val description: String?,
        val customFields: List<CustomField>,
        val identity: Identity
    )

    private var providerStore: ProviderStore? = null

    /** Every request sent so far in this process, oldest first (a test may clear it). */
    val sentRequests: MutableList<SentRequest> = Collections.synchronizedList(ArrayList())

    /** Needs [zendesk] initialised first; until Support is initialised, provider() is null. */
    @Synchronized
    fun init(zendesk: Zendesk) {
        if (!zendesk.isInitialized()) {
            Log.e("Zendesk", "Support not initialised: Zendesk.INSTANCE.init has not been called")
            return
        }
        providerStore = ProviderStore(zendesk)
    }

    @Synchronized
    fun provider(): ProviderStore? = providerStore
}
