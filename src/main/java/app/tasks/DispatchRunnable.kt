/*
 * Runs one deferred action from a single Runnable, choosing the branch by the integer kind and
 * casting the untyped target and argument to whatever that branch expects. Several branches report
 * back through a TaskCompletionSource, turning a normal finish into setResult and any thrown
 * Exception into setException. Other branches hand work to a Handler, finish a scheduled job, end
 * a view animation or call plugin callbacks. Each branch returns right after its work, so one call
 * to run performs exactly one action.
 */
package app.tasks

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.print.PrintJobInfo
import android.view.ViewGroup
import apps.AppInstance
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import components.LazyValueSet
import components.OnceProvider
import concurrent.FutureBase
import effects.EffectController
import effects.ResultHost
import events.EventResult
import events.ResultDelivery
import fonts.TypefaceCallback
import inject.ValueSource
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import messaging.IntentHandler
import messaging.ResultProducer
import printing.PrintJobTracker
import profiles.AsyncHandlers
import profiles.InstallTask
import threads.PriorityThreadFactory
import threads.ResultFuture
import work.CallableCompleter
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

/**
 * Runnable that performs one of several deferred actions, selected by [kind],
 * on [target] with [argument].
 */
class DispatchRunnable(val kind: Int,
                       val target: Any?,
                       val argument: Any?): Runnable {
    /**
     * The casts are unchecked against kind, so pairing a kind with the wrong target or argument
     * types fails with a ClassCastException when run is called.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val plugin = target as CachingPlugin
                val taskSource = argument as TaskCompletionSource<Any?>
                try {
                    // If reset throws, the shared cache is not cleared and the task fails with
                    // that exception.
                    plugin.reset()
                    CachingPlugin.cache.clear()
                    taskSource.setResult(null)
                } catch (exception: Exception) {
                    taskSource.setException(exception)
                }
                return
            }
            1 -> {
                val name = target as String
                val taskSource = argument as TaskCompletionSource<Any?>
                try {
                    val app = AppInstance.forName(name)
                    // An IllegalStateException from delete is swallowed, so the task still
                    // succeeds. An exception from forName fails the task instead.
                    try {
                        app.delete()
                    } catch (_: IllegalStateException) { }
                    taskSource.setResult(null)
                } catch (exception: Exception) {
                    taskSource.setException(exception)
                }
                return
            }
            2 -> {
                val holder = target as OnceProvider
                val contextComponent = argument as ValueSource
                // The once-only check is made before taking the lock. The handler is cleared and
                // the delegate set together under the holder's monitor.
                if (holder.delegate !== OnceProvider.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                synchronized(holder) {
                    holder.handler = null
                    holder.delegate = contextComponent
                }
                return
            }
            3 -> {
                val holder = target as LazyValueSet
                val deferred = argument as ValueSource
                synchronized(holder) {
                    // While values is still null the source is only queued in providers. Once
                    // values exists, the source is resolved at once with get and its value stored.
                    if (holder.values == null) {
                        holder.providers.add(deferred)
                    } else {
                        holder.values.add(deferred.get())
                    }
                }
                return
            }
            4 -> {
                val intent = target as Intent?
                val latch = argument as CountDownLatch?
                FlutterFirebaseMessagingBackgroundService.m.z(intent, latch)
                return
            }
            5 -> {
                val threadFactory = target as PriorityThreadFactory
                val runnable = argument as Runnable
                // Priority and StrictMode policy are applied to the current thread before the
                // wrapped runnable runs, so that runnable inherits both. A null policy leaves the
                // thread's policy unchanged.
                Process.setThreadPriority(threadFactory.priority)
                threadFactory.threadPolicy?.let { StrictMode.setThreadPolicy(it) }
                runnable.run()
                return
            }
            6 -> {
                val task = target as Callable<Any?>
                val completer = argument as CallableCompleter
                try {
                    val result = task.call()
                    val resultFuture = completer.future as ResultFuture
                    // A null result is stored as NULL_VALUE because null is the expected "not yet
                    // set" value in the compare-and-set. Completion fires only if no value was
                    // stored first.
                    if (FutureBase.atomics.compareAndSetValue(resultFuture, null, result ?: FutureBase.NULL_VALUE)) {
                        FutureBase.complete(resultFuture)
                    }
                } catch (e: Exception) {
                    completer.fail(e)
                }
                return
            }
            7 -> {
                val service = target as JobInfoSchedulerService
                val params = argument as JobParameters?
                service.jobFinished(params, false)
                return
            }
            8 -> {
                val group = target as ViewGroup
                val controller = argument as EffectController
                // The view transition is ended before the animator, so the group no longer holds
                // the transitioning view when the animation ends.
                group.endViewTransition(null)
                val animator = controller.effect
                animator.end()
                return
            }
            9 -> {
                val receiver = target as IntentHandler
                receiver.handle(argument as Intent?)
                return
            }
            10 -> {
                val supplier = target as ResultProducer
                val taskSource = argument as TaskCompletionSource<Any?>
                try {
                    taskSource.setResult(supplier.produce())
                } catch (e: Exception) {
                    taskSource.setException(e)
                }
                return
            }
            11 -> {
                val handler: Handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AsyncHandlers.create(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // This evaluates to 1000, so nextInt yields 0 to 999 and the delay falls between
                // 5000 and 5999 ms.
                val initializeDelayMs = Math.max(1000, 1)
                val delay = Random().nextInt(initializeDelayMs) + 5000
                handler.postDelayed(InstallTask(argument as Context?, 0), delay.toLong())
                return
            }
            12 -> {
                val host = target as ResultHost
                val result = argument as EventResult
                // The result is wrapped with its host and posted to the host's dispatcher, so it
                // is delivered later on that dispatcher's thread.
                val delivery = ResultDelivery(result, host)
                host.dispatcher.post(delivery)
                return
            }
            13 -> {
                val tracker = target as PrintJobTracker
                val printJob = tracker.printJob
                // A missing print job is reported as failed.
                val state =
                    if (printJob == null) PrintJobInfo.STATE_FAILED else printJob.info.state
                val isCanceled = argument as BooleanArray

                val printerPlugin = tracker.plugin
                // Only the completed, canceled and failed states (including a missing job) report
                // to the plugin and clear the flag. For any other state nothing is reported and
                // the array is left unchanged.
                when (state) {
                    PrintJobInfo.STATE_COMPLETED -> {
                        // Only a completed job reports success. Cancellation reports failure with
                        // no message, and a failure reports "Unable to print".
                        printerPlugin.onCompleted(tracker, true, null)
                        isCanceled[0] = false
                    }

                    PrintJobInfo.STATE_CANCELED -> {
                        printerPlugin.onCompleted(tracker, false, null)
                        isCanceled[0] = false
                    }

                    PrintJobInfo.STATE_FAILED -> {
                        printerPlugin.onCompleted(tracker, false, "Unable to print")
                        isCanceled[0] = false
                    }
                }
                return
            }
            14 -> {
                val tracker = target as PrintJobTracker
                val printJob = tracker.printJob
                // The job counts as completed only if it exists and reports completion. The
                // exception's message, which may be null, is passed as the error text.
                val isCompleted: Boolean = printJob != null && printJob.isCompleted
                val message = (argument as Exception).message
                tracker.plugin.onCompleted(tracker, isCompleted, message)
                return
            }
            else -> {
                // Every kind not matched above lands here, so any unknown kind is treated as a
                // typeface callback and may fail on the cast.
                val callback = target as TypefaceCallback
                callback.onTypeface(argument as Typeface?)
                return
            }
        }
    }
}
