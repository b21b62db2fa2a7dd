// Stand-in for the window library's unregister callback.
package callbacks

import windowinfo.CallbackForwarder
import windowinfo.LayoutCallbackAdapter

class RemoveCallback(val id: Int, val adapter: LayoutCallbackAdapter, val forwarder: CallbackForwarder) : () -> Unit {
  override fun invoke() = adapter.backend.unregister(forwarder)
}
