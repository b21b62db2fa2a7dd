/*
 * Decrements the store's collector count when a collection ends, ignoring the collector and the
 * cause, and returns the new count.
 */
package app.share

import kotlin.coroutines.Continuation

// The onCompletion action: counts the collector out.
class CompletionTask(val store: StoreImpl, completion: Continuation<Any?>?) :
  Function3<Any?, Any?, Continuation<Any?>, Any?> {
  override fun invoke(collector: Any?, cause: Any?, completion: Continuation<Any?>): Any? = store.collectors.decrementAndGet()
}
