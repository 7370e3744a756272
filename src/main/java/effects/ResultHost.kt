/*
 * Keeps a Handler to deliver on and the results already delivered.
 */
package effects

import android.os.Handler
import events.EventResult

class ResultHost(val dispatcher: Handler) {
    val results = mutableListOf<EventResult>()
}
