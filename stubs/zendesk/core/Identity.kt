// Stand-in for zendesk.core.Identity (Zendesk Support SDK). The SDK is served only from Zendesk's own
// Maven repository, which is not reachable here; see Zendesk.kt.
package zendesk.core

/** Who the requests sent through Support are filed under. */
interface Identity
