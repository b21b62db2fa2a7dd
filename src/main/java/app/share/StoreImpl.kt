/*
 * Wires a store together: StoreImpl owns the state flow, the write actor's queue and a collector
 * count, and both collect and updateData hand their work to ShareContinuation bodies. When the
 * scope's Job completes, the state turns to FinalState and the queue closes with the Job's cause,
 * so the queue takes no more messages. Readers and the actor share the one MutableStateFlow, which
 * is where every new state is published.
 */
package app.share

import channels.BufferedChannel
import coroutines.CoroutineBuilders
import coroutines.DeferredValue
import flow.Collector
import flow.Flow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// A store of one value read from source; it ends when its scope's Job ends.
class StoreImpl(val source: Source, val scope: CoroutineScope) : Flow {
  val stateHolder = StateHolder()
  val writeActor = WriteActor(this)
  val collectors = AtomicInteger()

  init {
    // The !! requires the scope to carry a Job; a scope without one throws here.
    scope.coroutineContext[Job]!!.invokeOnCompletion {
      stateHolder.flow.value = FinalState
      writeActor.queue.channel.close(it)
    }
  }

  override fun collect(collector: Collector, completion: Continuation<Any?>): Any? =
    ShareContinuation(this, null).invoke(collector, completion)

  fun updateData(transform: Function2<*, *, *>, completion: Continuation<Any?>): Any? =
    CoroutineBuilders.runWithContext(EmptyCoroutineContext, ShareContinuation(this, transform, null), completion)
}

class StateHolder {
  /**
   * Starts unread, so the first reader triggers a read of the source.
   */
  val flow = MutableStateFlow<Any?>(UninitializedState)

  fun currentState() = flow.value as State
}

// The counter counts messages not yet handled by the consumer.
class WriteActor(val store: StoreImpl) {
  val scope = store.scope
  val queue = BufferedChannel(Channel.UNLIMITED)
  val counterBox = ValueBox(0, AtomicInteger(0))
}

class UpdateMessage(val transform: Function2<*, *, *>, val deferred: DeferredValue, val state: State, val context: CoroutineContext)
