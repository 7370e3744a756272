// Stand-in for the Flutter Firebase Messaging plugin's background service, which no registry here
// serves; the Dart isolate that it hands messages to needs a Flutter engine, which is not rebuilt.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    /** The background executor: it keeps each intent it takes and counts the latch down. */
    companion object m {
        val intents = mutableListOf<Intent?>()

        fun z(intent: Intent?, latch: CountDownLatch?) {
            intents.add(intent)
            latch?.countDown()
        }
    }
}
