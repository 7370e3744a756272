package printing

class PrinterPlugin {
    val outcomes = mutableListOf<Triple<PrintJobTracker, Boolean, String?>>()

    fun x(tracker: PrintJobTracker, completed: Boolean, error: String?) {
        outcomes.add(Triple(tracker, completed, error))
    }
}
