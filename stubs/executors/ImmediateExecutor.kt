// Stand-in for the window library's executor: runs each task on the calling thread.
package executors

import java.util.concurrent.Executor

class ImmediateExecutor : Executor {
  override fun execute(command: Runnable) = command.run()
}
