/*
 * Runs five separate suspendable bodies under one SuspendLambda, chosen by switchId: reading a
 * store's current state and then following its updates, sending an update message to a write actor
 * and awaiting its deferred result, draining a producer-backed channel flow into a collector,
 * keeping a layout callback registered until a producer closes, and building and starting a share
 * intent with failures reported to a result sink. Each body is a state machine in which label
 * records where it stopped, and p0 and p1 keep values that must survive a suspension. invoke calls
 * create to get a fresh copy holding the argument in p0 and runs it once; later resumes re-enter
 * invokeSuspend with the saved label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package app.share

import android.app.Activity
import android.content.Intent
import callbacks.RemoveCallback
import channelflow.ChannelFlowBase
import channels.Channels
import channels.ClosedResult
import channels.ClosedSendException
import channels.FailedResult
import channels.Producer
import coroutines.CoroutineBuilders
import coroutines.DeferredValue
import executors.ImmediateExecutor
import flow.Collector
import flow.FlowEmitters
import flow.FlowOperator
import flow.ThrowingCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import plugin.Sharer
import sharing.ShareHandler
import windowinfo.CallbackForwarder
import windowinfo.LayoutCallbackAdapter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// One class carries several coroutine bodies; switchId picks the body that runs.
class ShareContinuation(
  p1: Any?,
  val p: Any?,
  completion: Continuation<Any?>?,
  val switchId: Int
) : SuspendLambda(2, completion), Function2<Any?, Continuation<Any?>, Any?> {
  /**
   * Resume point of the running body: 0 on first entry, then set just before each suspending call
   * so the next invokeSuspend continues after that call.
   */
  var label: Int = 0
  /**
   * Body-specific slot: the transform for body 1, the collector for body 2, the adapter for body
   * 3, the sharer for body 4, and the loaded DataState while body 0 is suspended in emit.
   */
  var p1: Any? = p1
  /**
   * Holds the argument copied in by create (a collector, scope or producer), or the handler for
   * body 4; bodies clear it once it is no longer needed after a suspension.
   */
  var p0: Any? = null

  /**
   * Body 0: the store goes into p and p1 starts null.
   */
  constructor(store: StoreImpl, completion: Continuation<Any?>?) : this(null, store, completion, 0)

  /**
   * Body 1: the transform is kept in p1 next to the store.
   */
  constructor(store: StoreImpl, transform: Function2<*, *, *>, completion: Continuation<Any?>?) :
    this(transform as SuspendLambda, store, completion, 1)

  /**
   * Body 4: the handler is placed in p0 here, so create for this body does not take p0 from its
   * argument.
   */
  constructor(sharer: Sharer, handler: ShareHandler, params: Map<*, *>, completion: Continuation<Any?>?) :
    this(sharer, params, completion, 4) {
    p0 = handler
  }

  /**
   * Copies the captured values into a new instance tied to completion, so each invocation runs its
   * own state machine with label 0; bodies 0 to 3 store value in p0.
   */
  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    when (switchId) {
      0 -> {
        val copy = ShareContinuation(p as StoreImpl, completion as Continuation<Any?>)
        copy.p0 = value
        return copy as Continuation<Unit>
      }
      1 -> {
        val copy = ShareContinuation(p as StoreImpl, p1 as Function2<*, *, *>, completion as Continuation<Any?>)
        copy.p0 = value
        return copy as Continuation<Unit>
      }
      2 -> {
        val copy = ShareContinuation(p1 as Collector, p as ChannelFlowBase, completion as Continuation<Any?>, 2)
        copy.p0 = value
        return copy as Continuation<Unit>
      }
      3 -> {
        val copy = ShareContinuation(p1 as LayoutCallbackAdapter, p as Activity, completion as Continuation<Any?>, 3)
        copy.p0 = value
        return copy as Continuation<Unit>
      }
      else -> {
        // value is dropped here, since the handler already lives in p0.
        return ShareContinuation(p1 as Sharer, p0 as ShareHandler, p as Map<*, *>, completion as Continuation<Any?>) as Continuation<Unit>
      }
    }
  }

  /**
   * The cast on value throws ClassCastException when the argument does not match what the body
   * expects.
   */
  override fun invoke(value: Any?, completion: Continuation<Any?>): Any? {
    when (switchId) {
      // Each body expects a different first-argument type: a Collector for 0, a Producer for 3,
      // and a CoroutineScope otherwise.
      0 -> return (create(value as Collector, completion) as ShareContinuation).invokeSuspend(Result.success(Unit))
      1 -> return (create(value as CoroutineScope, completion) as ShareContinuation).invokeSuspend(Result.success(Unit))
      2 -> return (create(value as CoroutineScope, completion) as ShareContinuation).invokeSuspend(Result.success(Unit))
      3 -> return (create(value as Producer, completion) as ShareContinuation).invokeSuspend(Result.success(Unit))
      else -> return (create(value as CoroutineScope, completion) as ShareContinuation).invokeSuspend(Result.success(Unit))
    }
  }

  /**
   * Dispatches on switchId and then on label; each path calls getOrThrow first, so a failed resume
   * rethrows its exception at the suspension point.
   */
  public override fun invokeSuspend(result: Result<Any?>): Any? {
    when (switchId) {
      0 -> {
        val store = p as StoreImpl
        val collector: Collector
        val state: State
        // Resumed after emitting the current value: collector and state come back from the slots.
        if (label == 2) {
          state = p1 as DataState
          collector = p0 as Collector
          result.getOrThrow()
        } else {
          val loaded: Any?
          if (label == 0) {
            result.getOrThrow()
            collector = p0 as Collector
            label = 1
            // Reads the state inside the store scope's context; the State arrives either directly
            // or through a resume with label 1.
            val read = CoroutineBuilders.runWithContext(store.scope.coroutineContext, StoreTask(store, null, 2), this)
            if (read === COROUTINE_SUSPENDED) {
              return COROUTINE_SUSPENDED
            }
            loaded = read
          } else if (label == 1) {
            collector = p0 as Collector
            result.getOrThrow()
            loaded = result.getOrNull()
          } else if (label == 3) {
            result.getOrThrow()
            return Unit
          } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
          state = loaded as State
          // A DataState has its value emitted first; collector and state are saved beforehand
          // because emit may suspend. UninitializedState and ReadErrorState throw, FinalState ends
          // without emitting, and any other state goes straight to following updates.
          if (state is DataState) {
            val current = state.value
            p0 = collector
            p1 = state
            label = 2
            if (collector.emit(current, this) === COROUTINE_SUSPENDED) {
              return COROUTINE_SUSPENDED
            }
          } else {
            if (state is UninitializedState) {
              throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
            }
            if (state is ReadErrorState) {
              throw state.error
            }
            if (state is FinalState) {
              return Unit
            }
          }
        }
        // Follow later updates of the stored state after the current one.
        val source = store.stateHolder.flow
        // The state holder's flow is wrapped through a chain of operators, each stage taking the
        // previous one as its source; the state read here is handed to StateTask, and
        // CompletionTask wraps the outermost stage.
        val readTask = StoreTask(store, null, 0)
        val withRead = FlowOperator(readTask, source, 14, false)
        val step = ConditionStep(2, null)
        val filtered = FlowOperator(withRead, step, 16, false)
        val stateTask = StateTask(state, null, 0)
        val mapped = FlowOperator(filtered, stateTask, 15, false)
        val wrapped = ValueBox(1, mapped)
        val onDone = CompletionTask(store, null)
        val full = FlowOperator(wrapped, onDone, 13, false)
        // The slots are cleared because the label 3 resume only checks the result and returns
        // Unit.
        p0 = null
        p1 = null
        label = 3
        // A ThrowingCollector has its stored error thrown instead of being collected.
        if (collector is ThrowingCollector) {
          throw collector.error
        }
        val collected = full.collect(collector, this)
        return if (collected === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
      }
      1 -> {
        val store = p as StoreImpl
        if (label != 0) {
          if (label == 1) {
            result.getOrThrow()
            return result.getOrNull()
          }
          throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        result.getOrThrow()
        val scope = p0 as CoroutineScope
        // This body's result is whatever completes this deferred, which the message carries to the
        // actor together with the transform, the current state and the caller's context.
        val deferred = DeferredValue(true)
        deferred.attachParent(null)
        val current = store.stateHolder.currentState()
        val message = UpdateMessage(p1 as Function2<*, *, *>, deferred, current, scope.coroutineContext)
        val actor = store.writeActor
        // A closed queue rethrows its cause, or ClosedSendException when it closed without one;
        // any other failed send ends in "Check failed.".
        val sent = actor.queue.trySend(message)
        if (sent is ClosedResult) {
          val cause = sent.cause
          throw cause ?: ClosedSendException("Channel was closed normally")
        }
        if (sent !is FailedResult) {
          // Only the sender that moves the counter from 0 launches the actor's background task;
          // for example the first send takes it from 0 to 1 and launches, while a second send sees
          // 1 and does not.
          if ((actor.counterBox.value as AtomicInteger).getAndIncrement() == 0) {
            CoroutineBuilders.launch(actor.scope, BackgroundTask(actor, null, 3))
          }
          label = 1
          return deferred.await(this)
        }
        throw IllegalStateException("Check failed.")
      }
      2 -> {
        var outcome: Any? = Unit
        if (label != 0) {
          if (label == 1) {
            result.getOrThrow()
          } else {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
        } else {
          result.getOrThrow()
          val scope = p0 as CoroutineScope
          val collector = p1 as Collector
          val channelFlow = p as ChannelFlowBase
          val flowContext = channelFlow.context
          val capacity = channelFlow.capacity
          // An OPTIONAL_CHANNEL capacity is passed on as BUFFERED; any other capacity passes through.
          val requested = if (capacity == Channel.OPTIONAL_CHANNEL) Channel.BUFFERED else capacity
          val overflow = channelFlow.overflow
          val collectTask = BackgroundTask(channelFlow, null, 4)
          val channel = Channel<Any?>(requested, overflow)
          // The collector's scope context is merged with the flow's own context for the producer.
          val combined = CoroutineBuilders.newContext(scope.coroutineContext, flowContext, true)
          val dispatcher = Dispatchers.Default
          // Dispatchers.Default is added only when the merged context is not that dispatcher
          // itself and has no interceptor, so the producer always runs with an interceptor.
          val producerContext =
            if (combined !== dispatcher && combined[ContinuationInterceptor] == null) combined + dispatcher else combined
          val producer = Producer(producerContext, channel)
          producer.start(CoroutineStart.ATOMIC, producer, collectTask)
          p0 = null
          label = 1
          // outcome stays Unit unless emitAll suspends, in which case the label 1 resume just
          // checks the result.
          val emitted = FlowEmitters.emitAll(collector, producer, true, this)
          if (emitted === COROUTINE_SUSPENDED) {
            outcome = COROUTINE_SUSPENDED
          }
        }
        return outcome
      }
      3 -> {
        val adapter = p1 as LayoutCallbackAdapter
        if (label != 0) {
          if (label != 1) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
          result.getOrThrow()
        } else {
          result.getOrThrow()
          val producer = p0 as Producer
          // The forwarder passes layout callbacks into the producer; it is registered for the
          // activity, and the RemoveCallback built with the same forwarder is handed to awaitClose
          // as its close action.
          val forwarder = CallbackForwarder(0, producer)
          adapter.backend.register(p as Activity, ImmediateExecutor(), forwarder)
          val unregister = RemoveCallback(1, adapter, forwarder)
          label = 1
          val closed = Channels.awaitClose(producer, unregister, this)
          if (closed === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
        }
        return Unit
      }
      else -> {
        val handler = p0 as ShareHandler
        val resultSink = handler.resultSink
        val callbackHolder = handler.callbackHolder
        val sharer = p1 as Sharer
        // outcome null means no failure has been caught yet; value receives the built intent.
        var outcome: Result<Unit>? = null
        var value: Any? = null
        if (label != 0) {
          if (label != 1) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
          }
          // On resume a CancellationException is rethrown, while any other failure becomes the
          // outcome instead of escaping.
          try {
            result.getOrThrow()
            value = result.getOrNull()
          } catch (e: CancellationException) {
            throw e
          } catch (e: Throwable) {
            outcome = Result.failure(e)
          }
        } else {
          result.getOrThrow()
          try {
            val dispatcher = sharer.dispatcher
            // The intent is built from the params on the sharer's dispatcher, and its result is
            // later cast to Intent?.
            val buildIntent = StateTask(sharer, p as Map<*, *>, null)
            label = 1
            value = CoroutineBuilders.runWithContext(dispatcher, buildIntent, this)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Throwable) {
            outcome = Result.failure(e)
          }
          // Suspends only when no failure was caught during the call.
          if (outcome == null && value === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
          }
        }
        // Starting the share follows the same rule: cancellation propagates, and other exceptions
        // become a failed outcome.
        if (outcome == null) {
          outcome = try {
            Sharer.startShare(sharer, value as Intent?)
            Result.success(Unit)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Throwable) {
            Result.failure(e)
          }
        }
        val error = outcome.exceptionOrNull()
        if (error == null) {
          return Unit
        }
        // On failure the result state is marked as called and its pending result cleared before
        // the sink receives the error; a success returns without touching the sink.
        val resultState = callbackHolder.resultState
        resultState.isCalled.set(true)
        resultState.pendingResult = null
        resultSink.error("Share failed", error.message, error)
        return Unit
      }
    }
  }
}
