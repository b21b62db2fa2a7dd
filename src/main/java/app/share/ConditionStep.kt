package app.share

import kotlin.coroutines.Continuation

// Id 2: the takeWhile predicate, true until the store reaches its FinalState.
class ConditionStep(val id: Int, completion: Continuation<Any?>?) : Function2<Any?, Continuation<Any?>, Any?> {
  override fun invoke(p1: Any?, p2: Continuation<Any?>): Any? = p1 !is FinalState
}
