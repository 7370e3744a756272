/*
 * When run, appends its result to the host's results list.
 */
package events

import effects.ResultHost

class ResultDelivery(private val result: EventResult, private val host: ResultHost) : Runnable {
    override fun run() {
        host.results.add(result)
    }
}
