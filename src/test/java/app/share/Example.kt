/*
 * Runs each of the three jobs once under Robolectric and prints what it yields. That covers the
 * store's collected and updated values, the two layouts reported before and after a switch to
 * landscape, and the extras of the shared text intent.
 */
@file:Suppress("UNCHECKED_CAST")

package app.share

import android.app.Activity
import android.content.Intent
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import layoutbackend.LayoutBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import plugin.Sharer
import sharing.ResultSink
import sharing.ShareHandler
import windowinfo.LayoutCallbackAdapter
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// Starts each job once and prints what comes back: mvn -B test -Dtest=Example
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() = runBlocking {
    // A scope with its own Job, which StoreImpl requires and whose cancelling ends the store.
    val scope = CoroutineScope(Job())
    val store = StoreImpl(object : Source {
      override fun read(completion: Continuation<Any?>) = "a"
    }, scope)
    val collecting = launch { store.collect { println("store: $it") } }
    val add: suspend (Any?) -> Any? = { "$it+" }
    repeat(2) {
      // Bridges updateData to a suspend call; with the source's "a" it prints a+ and then a++.
      println("updated: " + suspendCoroutineUninterceptedOrReturn { store.updateData(add as Function2<*, *, *>, it) })
      // Lets the collector run and print each new value.
      yield()
    }
    scope.cancel()
    collecting.join()

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val backend = LayoutBackend()
    LayoutCallbackAdapter(backend).windowLayoutInfo(activity).take(2).onEach {
      println("layout: $it")
      // Switching to landscape before windowChanged makes the second report the rotated bounds.
      RuntimeEnvironment.setQualifiers("+land")
      backend.windowChanged()
    }.toList()

    suspendCoroutineUninterceptedOrReturn {
      ShareHandler(Sharer(activity), object : ResultSink {
        override fun error(code: String, message: String?, details: Any?) = println("$code: $message")
      }).share(mapOf("text" to "hello", "subject" to "hi"), it)
    }
    val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
    println("shared: " + sent?.extras)
  }
}
