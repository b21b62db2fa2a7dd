/*
 * Runs the write actor's consumer as a hand-built state machine. Each pass takes one UpdateMessage
 * from the queue, gets the store's state through StoreTask, runs the message's transform through
 * StateTask under the message's context, then stores and reports the result. The fields message
 * and state carry the current message across suspensions. The loop goes on while counted messages
 * remain and returns once none are left.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package app.share

import channelflow.ChannelFlowBase
import coroutines.CoroutineBuilders
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// Id 3: the write actor's consumer. Id 4: runs the channel flow's block on the producer.
class BackgroundTask(val owner: Any?, completion: Continuation<Any?>?, val id: Int) :
  SuspendLambda(2, completion), Function2<Any?, Continuation<Any?>, Any?> {
  // Labels: 0 receive, 1 read the state, 2 run the transform, 3 store its value, 4 message done.
  var label = 0
  var message: UpdateMessage? = null
  var state: DataState? = null

  override fun invoke(receiver: Any?, completion: Continuation<Any?>): Any? {
    if (id == 4) {
      return ((owner as ChannelFlowBase).block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, completion)
    }
    // A fresh instance per call, so label, message and state start clean on each run.
    return BackgroundTask(owner, completion, id).invokeSuspend(Result.success(Unit))
  }

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    val actor = owner as WriteActor
    var outcome = result
    while (true) {
      val next = try {
        when (label) {
          0 -> {
            outcome.getOrThrow()
            // Each label is set before its call, so a result delivered later by resumption reaches
            // the matching branch.
            label = 1
            actor.queue.receive(this)
          }
          1 -> {
            message = outcome.getOrThrow() as UpdateMessage
            label = 2
            StoreTask(actor.store, null, 2).invoke(null, this)
          }
          2 -> {
            val current = outcome.getOrThrow()
            if (current is ReadErrorState) {
              throw current.error
            }
            state = current as DataState
            label = 3
            CoroutineBuilders.runWithContext(message!!.context, StateTask(current.value, message!!.transform, 2), this)
          }
          else -> {
            val value = outcome.getOrThrow()
            // Equal values leave the state and its version alone; for example "a" at version 0
            // changed to "a+" is stored as version 1.
            if (value != state!!.value) {
              actor.store.stateHolder.flow.value = DataState(value, state!!.version + 1)
            }
            message!!.deferred.completable.complete(value)
            label = 4
            null
          }
        }
      } catch (e: Throwable) {
        // A failed receive ends the consumer; a failed read or transform fails its message alone.
        if (label < 2) {
          throw e
        }
        message!!.deferred.completable.completeExceptionally(e)
        label = 4
        null
      }
      if (next === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
      }
      if (label == 4) {
        // One count per handled message; zero means nothing is queued, so the consumer returns
        // instead of receiving again.
        if ((actor.counterBox.value as AtomicInteger).decrementAndGet() == 0) {
          return Unit
        }
        label = 0
      }
      // A result returned without suspending feeds the next branch exactly as a resumption would.
      outcome = Result.success(next)
    }
  }
}
