/*
 * Pairs a possibly null PrintJob with the plugin that records its outcome.
 */
package printing

import android.print.PrintJob

class PrintJobTracker(val printJob: PrintJob?, val plugin: PrinterPlugin)
