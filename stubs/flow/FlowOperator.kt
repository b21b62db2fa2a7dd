// Stand-in for the flow library's merged operators; they hand on to kotlinx.coroutines.flow.
@file:Suppress("UNCHECKED_CAST")

package flow

import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.Flow as KFlow

// Kind 14: onStart(a) on flow b; 16: a takeWhile b; 15: a dropWhile b; 13: a onCompletion b.
class FlowOperator(val a: Any?, val b: Any?, val kind: Int, val flag: Boolean) : Flow {
  override fun collect(collector: Collector, completion: Continuation<Any?>): Any? {
    val flow = when (kind) {
      14 -> (b as KFlow<Any?>).onStart { (a as suspend (Any?) -> Any?)(this) }
      16 -> (a as KFlow<Any?>).takeWhile { (b as suspend (Any?) -> Any?)(it) as Boolean }
      15 -> (a as KFlow<Any?>).dropWhile { (b as suspend (Any?) -> Any?)(it) as Boolean }
      else -> (a as KFlow<Any?>).onCompletion {
        (b as suspend (Any?, Any?) -> Any?)(if (it == null) this else ThrowingCollector(it), it)
      }
    }
    return (suspend { flow.collect { value -> suspendCoroutineUninterceptedOrReturn<Any?> { collector.emit(value, it) } } })
      .startCoroutineUninterceptedOrReturn(completion)
  }
}
