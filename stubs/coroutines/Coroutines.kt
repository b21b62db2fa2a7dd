// Stand-in for the coroutine library; it hands on to kotlinx.coroutines.
@file:Suppress("UNCHECKED_CAST")

package coroutines

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

class Scope(override val coroutineContext: CoroutineContext) : CoroutineScope {
  fun context() = coroutineContext
}

typealias Dispatcher = CoroutineDispatcher

typealias StartMode = CoroutineStart

object DispatcherDefaults {
  val defaultDispatcher = Dispatchers.Default
}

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
    (suspend { withContext(context) { (block as suspend (Any?) -> Any?)(Scope(coroutineContext)) } })
      .startCoroutineUninterceptedOrReturn(completion)

  fun launch(scope: Scope, block: Any?) = scope.launch { (block as suspend (Any?) -> Any?)(Scope(coroutineContext)) }

  fun newContext(context: CoroutineContext, added: CoroutineContext, debug: Boolean) = context + added
}
