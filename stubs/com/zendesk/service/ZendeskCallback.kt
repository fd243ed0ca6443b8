// Stand-in for com.zendesk.service.ZendeskCallback (Zendesk Support SDK). The SDK is served only
// from Zendesk's own Maven repository, which is not reachable here; see zendesk/core/Zendesk.kt.
package com.zendesk.service

/** The answer to an asynchronous Zendesk call, delivered on the main thread. */
abstract class ZendeskCallback<T> {
    abstract fun onSuccess(result: T?)

    abstract fun onError(errorResponse: ErrorResponse?)
}
