// Stand-in for the flow library's collect protocol; it hands on to kotlinx.coroutines.flow.
package flow

import channels.Producer
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

interface Collector {
  fun emit(value: Any?, completion: Continuation<Any?>): Any?
}

interface Flow : kotlinx.coroutines.flow.Flow<Any?> {
  fun collect(collector: Collector, completion: Continuation<Any?>): Any?

  override suspend fun collect(collector: FlowCollector<Any?>) {
    suspendCoroutineUninterceptedOrReturn {
      collect(object : Collector {
        override fun emit(value: Any?, completion: Continuation<Any?>): Any? =
          (suspend { collector.emit(value) }).startCoroutineUninterceptedOrReturn(completion)
      }, it)
    }
  }
}

class ThrowingCollector(val error: Throwable) : Collector {
  override fun emit(value: Any?, completion: Continuation<Any?>): Any? = throw error
}

object FlowEmitters {
  // Sends each value of the producer's channel to collector; consume cancels the producer at the end.
  fun emitAll(collector: Collector, producer: Producer, consume: Boolean, completion: Continuation<Any?>): Any? =
    (suspend {
      try {
        for (value in producer.channel) {
          suspendCoroutineUninterceptedOrReturn<Any?> { collector.emit(value, it) }
        }
      } finally {
        // On any exit this cancels the producer's job, where kotlinx.coroutines cancels the
        // consumed channel with the failure as cause.
        if (consume) producer.job.cancel()
      }
    }).startCoroutineUninterceptedOrReturn(completion)
}
