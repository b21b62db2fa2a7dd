// Stand-in for the share plugin's sharer: starts a chooser from its activity.
package plugin

import android.app.Activity
import android.content.Intent
import kotlinx.coroutines.Dispatchers

class Sharer(val activity: Activity) {
  val dispatcher = Dispatchers.Default

  companion object {
    fun startShare(sharer: Sharer, intent: Intent?) = sharer.activity.startActivity(Intent.createChooser(intent, null))
  }
}
