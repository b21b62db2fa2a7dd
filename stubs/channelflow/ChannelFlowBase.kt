// Stand-in for the flow library's channel flow: collecting it runs body 2 in its own scope.
@file:Suppress("UNCHECKED_CAST")

package channelflow

import app.share.ShareContinuation
import flow.Collector
import flow.Flow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

class ChannelFlowBase(val block: Any?) : Flow {
  val context: CoroutineContext = EmptyCoroutineContext
  val capacity = Channel.BUFFERED
  val overflow = BufferOverflow.SUSPEND

  override fun collect(collector: Collector, completion: Continuation<Any?>): Any? =
    (suspend {
      // Unlike a kotlinx.coroutines channel flow, this builds no buffering channel from capacity
      // and overflow.
      coroutineScope { (ShareContinuation(collector, this@ChannelFlowBase, null, 2) as suspend (Any?) -> Any?)(this) }
    }).startCoroutineUninterceptedOrReturn(completion)
}
