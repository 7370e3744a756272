/*
 * Holds a value source, EMPTY (yielding null) until replaced, plus a handler.
 */
package components

import inject.ValueSource

class OnceProvider {
    @Volatile
    var delegate: ValueSource = EMPTY
    var handler: Any? = null

    companion object {
        val EMPTY = ValueSource { null }
    }
}
