/*
 * Lets every state through until FinalState arrives; FinalState itself is not passed on.
 */
package app.share

import kotlin.coroutines.Continuation

// Id 2: the takeWhile predicate, true until the store reaches its FinalState.
class ConditionStep(val id: Int, completion: Continuation<Any?>?) : Function2<Any?, Continuation<Any?>, Any?> {
  override fun invoke(state: Any?, completion: Continuation<Any?>): Any? = state !is FinalState
}
