/*
 * Checks the store, the layout flow and the share handler under Robolectric, calling each through
 * the same continuation bridge the code uses. Store tests make a fresh scope per store, so
 * cancelling it ends only that store.
 */
@file:Suppress("UNCHECKED_CAST")

package app.share

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import layoutbackend.LayoutBackend
import org.junit.Assert.*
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

@RunWith(RobolectricTestRunner::class)
class JobsTest {
  /**
   * The read lambda runs on every read of the source, so a counter inside it can make only the
   * first read fail.
   */
  private fun store(scope: CoroutineScope = CoroutineScope(Job()), read: () -> Any? = { 1 }) = StoreImpl(object : Source {
    override fun read(completion: Continuation<Any?>) = read()
  }, scope)

  /**
   * Turns the continuation-passing updateData into a suspend call returning the transform's
   * result.
   */
  private suspend fun StoreImpl.update(transform: suspend (Any?) -> Any?) =
    suspendCoroutineUninterceptedOrReturn { updateData(transform as Function2<*, *, *>, it) }

  @Test
  fun storeEmitsReadValueThenEachUpdateOnce() = runBlocking {
    val store = store()
    // Unlimited, so send in the collector never suspends and every emission is recorded in order.
    val seen = Channel<Any?>(Channel.UNLIMITED)
    val collecting = launch { store.collect { seen.send(it) } }
    assertEquals(1, seen.receive())
    for (value in 2..3) {
      assertEquals(value, store.update { it as Int + 1 })
      assertEquals(value, seen.receive())
    }
    collecting.cancel()
    // An empty channel after cancel shows each update was emitted once, not repeated.
    assertTrue(seen.tryReceive().isFailure)
  }

  @Test
  fun storeReadErrorFailsOneCollectionAndScopeEndEndsCollections() = runBlocking {
    var reads = 0
    val scope = CoroutineScope(Job())
    val store = store(scope) { if (reads++ == 0) throw IllegalStateException("disk") else 7 }
    assertEquals("disk", runCatching { store.first() }.exceptionOrNull()?.message)
    val seen = Channel<Any?>(Channel.UNLIMITED)
    val collecting = launch { store.collect { seen.send(it) } }
    // The failed read is not kept for later readers: the next collection reads again and gets 7.
    assertEquals(7, seen.receive())
    scope.cancel()
    collecting.join()
    // isCancelled being false shows the collection ended on its own when the scope ended, not by
    // cancellation.
    assertFalse(collecting.isCancelled)
  }

  @Test
  fun updateFailsAloneOnThrowingTransformAndAfterScopeEnd() = runBlocking {
    val scope = CoroutineScope(Job())
    val store = store(scope)
    // Only this message fails; the actor keeps serving the queue, as the next update shows.
    assertEquals("bad", runCatching { store.update { throw IllegalStateException("bad") } }.exceptionOrNull()?.message)
    assertEquals(2, store.update { it as Int + 1 })
    assertEquals(2, store.first())
    scope.cancel()
    // After the scope ends the queue is closed, and the update fails.
    assertTrue(runCatching { store.update { it } }.isFailure)
  }

  /**
   * Built per test instance, since JUnit makes a new instance for each test.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  @Test
  fun layoutFlowReportsBoundsUntilCollectionEnds() {
    val backend = LayoutBackend()
    val layouts = runBlocking {
      LayoutCallbackAdapter(backend).windowLayoutInfo(activity).take(2).onEach {
        RuntimeEnvironment.setQualifiers("+land")
        backend.windowChanged()
      }.toList()
    }
    // Portrait bounds on register, then the rotated bounds after windowChanged.
    assertEquals(listOf(Rect(0, 0, 320, 470), Rect(0, 0, 470, 320)), layouts)
    // Ending the collection after two items must unregister its callback from the backend.
    assertTrue(backend.callbacks.isEmpty())
  }

  private val errors = ArrayList<String>()

  private fun share(params: Map<*, *>) = ShareHandler(Sharer(activity), object : ResultSink {
    override fun error(code: String, message: String?, details: Any?) {
      errors += "$code: $message"
    }
  }).also { runBlocking { suspendCoroutineUninterceptedOrReturn<Any?> { c -> it.share(params, c) } } }

  @Test
  fun shareStartsChooserOfText() {
    share(mapOf("text" to "hello", "subject" to "hi"))
    val chooser = shadowOf(activity).nextStartedActivity
    val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "text/plain", "hello", "hi"),
      listOf(chooser.action, sent.action, sent.type, sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_SUBJECT)))
    assertTrue(errors.isEmpty())
  }

  @Test
  fun shareWithoutTextReportsFailure() {
    val handler = share(mapOf("subject" to "hi"))
    assertNull(shadowOf(activity).nextStartedActivity)
    assertEquals(1, errors.size)
    // The sink gets the failure's message, which must not be null.
    assertTrue(errors[0].startsWith("Share failed: ") && errors[0] != "Share failed: null")
    assertTrue(handler.callbackHolder.resultState.isCalled.get())
  }
}
