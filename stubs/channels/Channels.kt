// Stand-in for the channel library; it hands on to kotlinx.coroutines.channels.
@file:Suppress("UNCHECKED_CAST")

package channels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

class BufferedChannel(capacity: Int) {
  val channel = Channel<Any?>(capacity)

  fun trySend(element: Any?): Any? {
    val sent = channel.trySend(element)
    return if (sent.isClosed) ClosedResult(sent.exceptionOrNull()) else if (sent.isFailure) FailedResult else Unit
  }

  fun receive(completion: Continuation<Any?>): Any? =
    (suspend { channel.receive() }).startCoroutineUninterceptedOrReturn(completion)
}

class ClosedResult(val cause: Throwable?)

object FailedResult

class ClosedSendException(message: String) : IllegalStateException(message)

// Runs its block in its own coroutine and closes its channel when the block ends.
class Producer(val context: CoroutineContext, val channel: Channel<Any?>) {
  lateinit var job: Job

  fun start(mode: CoroutineStart, receiver: Any?, block: Any?) {
    job = CoroutineScope(context).launch(start = mode) { (block as suspend (Any?) -> Any?)(receiver) }
    job.invokeOnCompletion { channel.close(it) }
  }
}

object Channels {
  // Suspends until the producer's channel closes or the producer is cancelled, then runs block.
  fun awaitClose(producer: Producer, block: Any?, completion: Continuation<Any?>): Any? =
    (suspend {
      try {
        // Unlike kotlinx.coroutines, whose awaitClose throws unless called from the producer's own
        // coroutine, this stub takes the producer as an argument and makes no such check.
        suspendCancellableCoroutine<Unit> { waiter -> producer.channel.invokeOnClose { waiter.resume(Unit) } }
      } finally {
        (block as () -> Any?)()
      }
    }).startCoroutineUninterceptedOrReturn(completion)
}
