/*
 * A blocking future. get waits on a one-count latch, then reads an atomic slot: a Failure is
 * rethrown wrapped in ExecutionException, and NULL_VALUE is returned as null. Writers fill the
 * slot through the Atomics compare-and-set, then call complete to release waiters.
 */
package concurrent

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReference

abstract class FutureBase {
    private val slot = AtomicReference<Any?>()
    private val done = CountDownLatch(1)

    fun get(): Any? {
        done.await()
        val value = slot.get()
        if (value is Failure) throw ExecutionException(value.cause)
        return if (value === NULL_VALUE) null else value
    }

    internal class Failure(val cause: Throwable)

    class Atomics {
        fun compareAndSetValue(future: FutureBase, expect: Any?, update: Any?): Boolean =
            future.slot.compareAndSet(expect, update)
    }

    companion object {
        val NULL_VALUE = Any()
        val atomics = Atomics()

        fun complete(future: FutureBase) {
            future.done.countDown()
        }
    }
}
