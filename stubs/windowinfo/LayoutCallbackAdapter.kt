// Stand-in for the window library's tracker: a flow of the backend's layouts.
package windowinfo

import android.app.Activity
import app.share.ShareContinuation
import channelflow.ChannelFlowBase
import channels.Producer
import layoutbackend.LayoutBackend
import java.util.function.Consumer

class LayoutCallbackAdapter(val backend: LayoutBackend) {
  fun windowLayoutInfo(activity: Activity) = ChannelFlowBase(ShareContinuation(this, activity, null, 3))
}

// Sends each layout into the producer.
class CallbackForwarder(val id: Int, val producer: Producer) : Consumer<Any?> {
  override fun accept(value: Any?) {
    producer.channel.trySend(value)
  }
}
