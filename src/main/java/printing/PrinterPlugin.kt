/*
 * Records each report as a triple of tracker, success flag and error message, in call order.
 */
package printing

class PrinterPlugin {
    val outcomes = mutableListOf<Triple<PrintJobTracker, Boolean, String?>>()

    fun onCompleted(tracker: PrintJobTracker, completed: Boolean, error: String?) {
        outcomes.add(Triple(tracker, completed, error))
    }
}
