// Stand-in for zendesk.support.RequestProvider (Zendesk Support SDK). The SDK is served only from
// Zendesk's own Maven repository, which is not reachable here, and files tickets on a Zendesk
// account's servers. This one files them on the device: see Support.sentRequests.
package zendesk.support

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback

import java.util.concurrent.atomic.AtomicLong

import zendesk.core.Zendesk

class RequestProvider internal constructor(private val zendesk: Zendesk) {

    /**
     * Files [request] under the identity set on Zendesk and answers [callback] on the main thread:
     * onSuccess with the filed Request (a new id), or onError when no identity has been set.
     */
    fun createRequest(request: CreateRequest, callback: ZendeskCallback<Request>?) {
        val handler = Handler(Looper.getMainLooper())
        val identity = zendesk.identity()
        if (identity == null) {
            Log.e(TAG, "Request not sent: no identity has been set")
            handler.post { callback?.onError(ErrorResponse("No identity has been set; call Zendesk.INSTANCE.setIdentity first")) }
            return
        }
        val created = Request(nextId.getAndIncrement().toString(), request.subject, request.description)
        Support.INSTANCE.sentRequests.add(
            Support.SentRequest(created.id, request.subject, request.description, request.customFields.toList(), identity)
        )
        Log.i(TAG, "Request ${created.id} from $identity: ${request.subject} / ${request.description} / ${request.customFields}")
        handler.post { callback?.onSuccess(created) }
    }

    companion object {
        private const val TAG = "Zendesk"
        private val nextId = AtomicLong(1)
    }
}
