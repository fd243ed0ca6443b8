// Stand-in for zendesk.core.AnonymousIdentity (Zendesk Support SDK). The SDK is served only from
// Zendesk's own Maven repository, which is not reachable here; see Zendesk.kt.
package zendesk.core

/** A user known only by the name and email they gave. */
class AnonymousIdentity private constructor(val name: String?, val email: String?) : Identity {

    override fun toString() = "AnonymousIdentity[name=$name, email=$email]"

    class Builder {
        private var name: String? = null
        private var email: String? = null

        fun withNameIdentifier(name: String): Builder {
            this.name = name
            return this
        }

        fun withEmailIdentifier(email: String): Builder {
            this.email = email
            return this
        }

        fun build(): Identity = AnonymousIdentity(name, email)
    }
}
