// Stand-in for zendesk.support.CreateRequest (Zendesk Support SDK). The SDK is served only from
// Zendesk's own Maven repository, which is not reachable here; see Support.kt.
package zendesk.support

/**
 * A request (ticket) to file. The app sets its fields both as properties and with setX calls,
 * so both are here (the properties' JVM setter names are moved aside for the setX functions).
 */
class CreateRequest {
    @set:JvmName("assignSubject")
    var subject: String? = null

    @set:JvmName("assignDescription")
    var description: String? = null

    @set:JvmName("assignCustomFields")
    var customFields: List<CustomField> = emptyList()

    fun setSubject(subject: String?) {
        this.subject = subject
    }

    fun setDescription(description: String?) {
        this.description = description
    }

    fun setCustomFields(customFields: List<CustomField>) {
        this.customFields = customFields
    }
}
