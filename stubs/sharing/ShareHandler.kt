// Stand-in for the share plugin's handler: share runs body 4; failures go to the caller's sink.
package sharing

import app.share.ShareContinuation
import coroutines.CoroutineBuilders
import plugin.Sharer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

interface ResultSink {
  fun error(code: String, message: String?, details: Any?)
}

class ShareResultState {
  val isCalled = AtomicBoolean()
  var pendingResult: Any? = null
}

class CallbackHolder(val resultState: ShareResultState)

class ShareHandler(val sharer: Sharer, val resultSink: ResultSink) {
  val callbackHolder = CallbackHolder(ShareResultState())

  fun share(params: Map<*, *>, completion: Continuation<Any?>): Any? =
    CoroutineBuilders.runWithContext(EmptyCoroutineContext, ShareContinuation(sharer, this, params, null), completion)
}
