/*
 * Collecting wraps the given collector, so each state is mapped as it is emitted. A
 * ReadErrorState's error then leaves through the upstream collect and ends that collection.
 */
package app.share

import flow.Collector
import flow.Flow
import kotlin.coroutines.Continuation

// Id 0 holds a value. Id 1 is a flow of the values of the states in value; a ReadErrorState rethrows.
class ValueBox(val id: Int, val value: Any?) : Flow {
  override fun collect(collector: Collector, completion: Continuation<Any?>): Any? =
    (value as Flow).collect(object : Collector {
      override fun emit(value: Any?, completion: Continuation<Any?>): Any? =
        collector.emit(if (value is ReadErrorState) throw value.error else (value as DataState).value, completion)
    }, completion)
}
