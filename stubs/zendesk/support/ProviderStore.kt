// Stand-in for zendesk.support.ProviderStore (Zendesk Support SDK). The SDK is served only from
// Zendesk's own Maven repository, which is not reachable here; see Support.kt.
package zendesk.support

import zendesk.core.Zendesk

/** The providers of an initialised Support. */
class ProviderStore internal constructor(zendesk: Zendesk) {
    private val requestProvider = RequestProvider(zendesk)

    fun requestProvider(): RequestProvider = requestProvider
}
