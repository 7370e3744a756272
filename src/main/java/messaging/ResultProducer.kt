/*
 * Single-method interface that produces one result, possibly null, when called.
 */
package messaging

fun interface ResultProducer {
    fun produce(): Any?
}
