/*
 * Wraps one suspending read of source as a single-argument suspend lambda: invoke starts a fresh
 * copy with the given completion, and the body returns the read value directly or, after a
 * suspension, from the resume result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.share

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class SuspendCallAction(val source: Source, completion: Continuation<Any?>):SuspendLambda(1,completion),Function1<Continuation<Any?>,Any?> {
  var label = 0

  override fun invoke(completion: Continuation<Any?>): Any? {
    return  SuspendCallAction(source, completion).invokeSuspend(Result.success(Unit))
  }

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    when(label){
      0 ->{
        result.getOrThrow()
        // label is set before reading so that a resume lands in the branch returning the delivered
        // value.
        label=1;
        val read=source.read(this);
        if (read===COROUTINE_SUSPENDED){
          return COROUTINE_SUSPENDED
        }else return read
      }
      1 ->{
        result.getOrThrow()
        return result.getOrNull()
      }
      else ->throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    }
  }
}
