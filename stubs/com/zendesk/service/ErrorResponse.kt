// Stand-in for com.zendesk.service.ErrorResponse (Zendesk Support SDK). The SDK is served only from
// Zendesk's own Maven repository, which is not reachable here; see zendesk/core/Zendesk.kt.
package com.zendesk.service

/** Why a Zendesk call failed. */
class ErrorResponse(val reason: String) {
    override fun toString() = "ErrorResponse[$reason]"
}
