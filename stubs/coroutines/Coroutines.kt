// Stand-in for the coroutine library; it hands on to kotlinx.coroutines.
@file:Suppress("UNCHECKED_CAST")

package coroutines

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * The active argument is ignored; in kotlinx.coroutines a deferred made with active false starts
 * lazily, not active.
 */
class DeferredValue(active: Boolean) {
  lateinit var completable: CompletableDeferred<Any?>

  fun attachParent(parent: Job?) {
    completable = CompletableDeferred(parent)
  }

  fun await(completion: Continuation<Any?>): Any? =
    (suspend { completable.await() }).startCoroutineUninterceptedOrReturn(completion)
}

object CoroutineBuilders {
  fun runWithContext(context: CoroutineContext, block: Any?, completion: Continuation<Any?>): Any? =
    (suspend { withContext(context) { (block as suspend (Any?) -> Any?)(this) } })
      .startCoroutineUninterceptedOrReturn(completion)

  fun launch(scope: CoroutineScope, block: Any?) = scope.launch { (block as suspend (Any?) -> Any?)(this) }

  fun newContext(context: CoroutineContext, added: CoroutineContext, isNewCoroutine: Boolean) = context + added
}
