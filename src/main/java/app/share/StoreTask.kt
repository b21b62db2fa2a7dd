/*
 * Each invoke builds a fresh instance bound to the caller's continuation and starts it at once, so
 * label is 0 for every run. Every successful read publishes a DataState of version 0, whether it
 * returns at once or after resuming. Reading again after a failure therefore starts versions over.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.share

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// Id 0 counts a collector in. Id 2 returns the state, read from the source first when it wasn't
// read yet or the last read failed; a failed read is kept as a ReadErrorState.
class StoreTask(val store: StoreImpl, completion: Continuation<Any?>?, val id: Int) :
  SuspendLambda(2, completion), Function2<Any?, Continuation<Any?>, Any?> {
  var label = 0

  override fun invoke(receiver: Any?, completion: Continuation<Any?>): Any? {
    return StoreTask(store, completion, id).invokeSuspend(Result.success(Unit))
  }

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    val flow = store.stateHolder.flow
    try {
      when (label) {
        0 -> {
          result.getOrThrow()
          if (id == 0) {
            // Returns the new count, e.g. 1 for the first collector.
            return store.collectors.incrementAndGet()
          }
          val state = store.stateHolder.currentState()
          if (state !is UninitializedState && state !is ReadErrorState) {
            return state
          }
          label = 1
          val read = SuspendCallAction(store.source, this).invoke(this)
          // On suspension the read's value arrives later through invokeSuspend with label 1,
          // taking the else branch.
          if (read === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
          flow.value = DataState(read, 0)
        }
        else -> flow.value = DataState(result.getOrThrow(), 0)
      }
    } catch (e: Throwable) {
      flow.value = ReadErrorState(e)
    }
    return flow.value
  }
}
