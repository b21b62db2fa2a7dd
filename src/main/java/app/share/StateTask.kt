/*
 * Packs three suspend bodies behind one Function2, picked by id; first and second hold each body's
 * inputs.
 */
@file:Suppress("UNCHECKED_CAST")

package app.share

import android.content.Intent
import plugin.Sharer
import kotlin.coroutines.Continuation

// Id 0: the dropWhile predicate, true for a DataState no newer than the first one.
// Id 1: builds the share intent from params. Id 2: runs the transform on the current value.
class StateTask(val first: Any?, val second: Any?, val id: Int) : Function2<Any?, Continuation<Any?>, Any?> {
  constructor(sharer: Sharer, params: Map<*, *>, completion: Continuation<Any?>?) : this(sharer, params, 1)

  override fun invoke(value: Any?, completion: Continuation<Any?>): Any? {
    when (id) {
      // With first at version 1, version 1 is dropped and version 2 passes; other states stop the
      // dropping.
      0 -> return value is DataState && value.version <= (first as DataState).version
      1 -> {
        val params = second as Map<*, *>
        // A missing text makes its cast throw, while a missing subject just gives a null extra.
        return Intent(Intent.ACTION_SEND).setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT, params["text"] as String)
          .putExtra(Intent.EXTRA_SUBJECT, params["subject"] as String?)
      }
      else -> return (second as Function2<Any?, Continuation<Any?>, Any?>).invoke(first, completion)
    }
  }
}
