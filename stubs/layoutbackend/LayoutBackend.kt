// Stand-in for the device's window backend: reports an activity's window bounds to a callback on
// register and when told that the window changed.
package layoutbackend

import android.app.Activity
import java.util.concurrent.Executor
import java.util.function.Consumer

class LayoutBackend {
  val callbacks = LinkedHashMap<Consumer<Any?>, Runnable>()

  fun register(activity: Activity, executor: Executor, callback: Consumer<Any?>) {
    val report = Runnable { executor.execute { callback.accept(activity.windowManager.currentWindowMetrics.bounds) } }
    callbacks[callback] = report
    report.run()
  }

  fun unregister(callback: Consumer<Any?>) {
    callbacks.remove(callback)
  }

  fun windowChanged() = callbacks.values.toList().forEach(Runnable::run)
}
