/*
 * Robolectric tests of DispatchRunnable, which takes a kind number, a target and an argument. Each
 * test builds the target and argument that one kind expects, runs it, and checks the side effect:
 * a settled task, a changed holder, a finished job, or a recorded outcome. Kinds 11 and 12 act
 * only after the main looper is advanced.
 */
package app.tasks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import android.widget.FrameLayout
import apps.AppInstance
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import components.LazyValueSet
import components.OnceProvider
import concurrent.FutureBase
import effects.EffectController
import effects.ResultHost
import events.EventResult
import fonts.TypefaceCallback
import inject.ValueSource
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import messaging.IntentHandler
import messaging.ResultProducer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import printing.PrintJobTracker
import printing.PrinterPlugin
import threads.PriorityThreadFactory
import threads.ResultFuture
import work.CallableCompleter
import java.io.File
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    /**
     * Runs the dispatcher on the calling thread, so direct effects are visible as soon as this
     * returns.
     */
    private fun run(kind: Int, target: Any?, argument: Any?) = DispatchRunnable(kind, target, argument).run()

    /**
     * Passes a fresh TaskCompletionSource as the argument and returns its task, so a test can read
     * success, result or exception.
     */
    private fun task(kind: Int, target: Any?) = TaskCompletionSource<Any?>().also { run(kind, target, it) }.task

    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun kind0ResetsPluginAndClearsCache() {
        val plugin = CachingPlugin().apply { listeners["a"] = 1 }
        CachingPlugin.cache["p"] = plugin
        // The listeners and the shared cache, each seeded with one entry, must both end empty.
        assertTrue(task(0, plugin).isSuccessful)
        assertTrue(plugin.listeners.isEmpty() && CachingPlugin.cache.isEmpty())
    }

    @Test
    fun kind1DeletesAppAndFailsForUnknownName() {
        AppInstance("app")
        assertTrue(task(1, "app").isSuccessful)
        assertThrows(IllegalStateException::class.java) { AppInstance.forName("app") }
        // A second delete of the same name fails the task with IllegalStateException instead of
        // throwing.
        assertTrue(task(1, "app").exception is IllegalStateException)
    }

    @Test
    fun kind2ProvidesOnce() {
        val holder = OnceProvider().apply { handler = Any() }
        val source = ValueSource { "v" }
        run(2, holder, source)
        assertSame(source, holder.delegate)
        assertNull(holder.handler)
        // A holder accepts one source: a second run on it throws.
        assertThrows(IllegalStateException::class.java) { run(2, holder, source) }
    }

    @Test
    fun kind3QueuesProviderUntilValuesExist() {
        val set = LazyValueSet()
        run(3, set, ValueSource { "a" })
        // With values still null, the source is only queued. get turns it into {"a"}, and a later
        // source goes straight into the cached set.
        assertNull(set.values)
        assertEquals(setOf("a"), set.get())
        run(3, set, ValueSource { "b" })
        assertEquals(setOf("a", "b"), set.values)
    }

    @Test
    fun kind4HandsIntentToBackgroundExecutor() {
        val intent = Intent()
        val latch = CountDownLatch(1)
        run(4, intent, latch)
        assertSame(intent, FlutterFirebaseMessagingBackgroundService.m.intents.last())
        // The latch counts from 1 to 0 once the intent reaches the background service.
        assertEquals(0, latch.count)
    }

    @Test
    fun kind5RunsWithThreadPriority() {
        var priority = 0
        run(5, PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, null),
            Runnable { priority = Process.getThreadPriority(Process.myTid()) })
        // The runnable has run by the time run returns, on a thread at the factory's priority.
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, priority)
    }

    @Test
    fun kind6CompletesFutureFromCallable() {
        fun complete(task: Callable<Any?>, future: ResultFuture = ResultFuture()) =
            future.also { run(6, task, CallableCompleter(it)) }
        assertEquals("r", complete({ "r" }).get())
        assertNull(complete({ null }).get())
        val failure = IllegalStateException()
        // A null result comes back as null, and a thrown exception becomes the cause of
        // ExecutionException.
        assertSame(failure, assertThrows(ExecutionException::class.java) { complete({ throw failure }).get() }.cause)
        val preset = ResultFuture()
        FutureBase.atomics.compareAndSetValue(preset, null, "first")
        FutureBase.complete(preset)
        // The preset slot already holds "first" and is released, so completing it with "second"
        // leaves "first" in place.
        assertEquals("first", complete({ "second" }, preset).get())
    }

    @Test
    fun kind7FinishesJobWithoutReschedule() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        run(7, service, null)
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun kind8EndsEffect() {
        var ended = false
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) { ended = true }
        })
        animator.start()
        // The started animator ends at once, firing onAnimationEnd with its value at the end point
        // 1.
        run(8, FrameLayout(getApplication()), EffectController(animator))
        assertTrue(ended)
        assertEquals(1f, animator.animatedValue)
    }

    @Test
    fun kinds9And10AndOthersHandOnTheirArgument() {
        val intent = Intent()
        var handled: Intent? = null
        // Kind 9 hands the intent to the handler, kind 10 settles the task from the producer's
        // return or throw, and kind 15 passes the typeface on.
        run(9, IntentHandler { handled = it }, intent)
        assertSame(intent, handled)
        assertEquals("r", task(10, ResultProducer { "r" }).result)
        val failure = IllegalStateException()
        assertSame(failure, task(10, ResultProducer { throw failure }).exception)
        var typeface: Typeface? = null
        run(15, TypefaceCallback { typeface = it }, Typeface.DEFAULT)
        assertSame(Typeface.DEFAULT, typeface)
    }

    @Test
    fun kind11InstallsProfileAfterDelay() {
        val context = getApplication()
        run(11, null, context)
        val file = File(context.filesDir, "profile_installed")
        // Nothing is written by 4999 ms. After 1001 ms more, 6000 ms in all, the file holds the
        // package's last update time.
        mainLooper.idleFor(Duration.ofMillis(4999))
        assertFalse(file.exists())
        mainLooper.idleFor(Duration.ofMillis(1001))
        val updated = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        assertEquals(updated.toString(), file.readText())
    }

    @Test
    fun kind12DeliversOnDispatcher() {
        val host = ResultHost(Handler(Looper.getMainLooper()))
        val result = EventResult("v")
        run(12, host, result)
        // The result is posted to the host's handler, so the list stays empty until the main
        // looper runs it.
        assertTrue(host.results.isEmpty())
        mainLooper.idle()
        assertEquals(listOf(result), host.results)
    }

    /**
     * Builds a PrintJob by reflection from a PrintJobInfo in the given state and the application's
     * PrintManager.
     */
    private fun printJob(state: Int) = ReflectionHelpers.callConstructor(PrintJob::class.java,
        ClassParameter.from(PrintJobInfo::class.java, PrintJobInfo().apply { setState(state) }),
        ClassParameter.from(PrintManager::class.java, getApplication().getSystemService(PrintManager::class.java)))

    @Test
    fun kind13ReportsPrintJobOutcome() {
        val plugin = PrinterPlugin()
        // A completed job gives (true, null), a canceled one (false, null), and a null job (false,
        // "Unable to print"). Each case clears the isCanceled flag.
        for ((job, outcome) in listOf(printJob(PrintJobInfo.STATE_COMPLETED) to (true to null),
                printJob(PrintJobInfo.STATE_CANCELED) to (false to null), null to (false to "Unable to print"))) {
            val tracker = PrintJobTracker(job, plugin)
            val isCanceled = booleanArrayOf(true)
            run(13, tracker, isCanceled)
            assertEquals(Triple(tracker, outcome.first, outcome.second), plugin.outcomes.last())
            assertFalse(isCanceled[0])
        }
    }

    @Test
    fun kind14ReportsCompletionWithMessage() {
        val plugin = PrinterPlugin()
        run(14, PrintJobTracker(printJob(PrintJobInfo.STATE_COMPLETED), plugin), Exception("done"))
        run(14, PrintJobTracker(null, plugin), Exception("none"))
        // The exception's message becomes the reported text: the completed job reports true, the
        // null job false.
        assertEquals(listOf(true to "done", false to "none"), plugin.outcomes.map { it.second to it.third })
    }
}
