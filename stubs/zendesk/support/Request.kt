// Stand-in for zendesk.support.Request (Zendesk Support SDK). The SDK is served only from Zendesk's
// own Maven repository, which is not reachable here; see Support.kt.
package zendesk.support

/** A request (ticket) once it has been filed. */
class Request internal constructor(val id: String, val subject: String?, val description: String?) {
    override fun toString() = "Request[$id: $subject]"
}
