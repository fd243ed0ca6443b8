// Stand-in for zendesk.support.CustomField (Zendesk Support SDK). The SDK is served only from
// Zendesk's own Maven repository, which is not reachable here; see Support.kt.
package zendesk.support

/** The value of one of the account's ticket fields, by field id. */
data class CustomField(val id: Long, val value: String)
