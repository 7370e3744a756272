/*
 * Fails a future only while its slot is still empty, then releases its waiters.
 */
package work

import concurrent.FutureBase

class CallableCompleter(val future: FutureBase) {
    fun fail(e: Exception) {
        if (FutureBase.atomics.compareAndSetValue(future, null, FutureBase.Failure(e))) {
            FutureBase.complete(future)
        }
    }
}
