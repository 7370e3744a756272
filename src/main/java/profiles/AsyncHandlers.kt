/*
 * Creates a Handler on a looper whose messages are asynchronous, so sync barriers do not hold
 * them.
 */
package profiles

import android.os.Handler
import android.os.Looper

object AsyncHandlers {
    fun create(looper: Looper): Handler = Handler.createAsync(looper)
}
