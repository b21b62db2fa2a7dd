package app.share

import kotlin.coroutines.Continuation

// The onCompletion action: counts the collector out.
class CompletionTask(val store: StoreImpl, completion: Continuation<Any?>?) :
  Function3<Any?, Any?, Continuation<Any?>, Any?> {
  override fun invoke(p1: Any?, p2: Any?, p3: Continuation<Any?>): Any? = store.collectors.decrementAndGet()
}
