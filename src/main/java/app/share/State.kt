/*
 * Four states: unread, a versioned value, a failed read, or ended.
 */
package app.share

// The store's in-memory state.
sealed class State

object UninitializedState : State()

class DataState(val value: Any?, val version: Int) : State()

class ReadErrorState(val error: Throwable) : State()

object FinalState : State()
