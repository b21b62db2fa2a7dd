/*
 * Declares the store's one read of its data, in continuation-passing form.
 */
package app.share

import kotlin.coroutines.Continuation

// Reads the stored value; the caller hands it in.
interface Source {
  fun read(completion: Continuation<Any?>): Any?
}
