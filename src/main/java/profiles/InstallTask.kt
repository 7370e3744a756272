package profiles

import android.content.Context
import java.io.File

/** Records the app's profile as installed: the package's last update time goes to `profile_installed`. */
class InstallTask(private val context: Context?, kind: Int) : Runnable {
    override fun run() {
        // A null context makes the run write nothing.
        val context = context ?: return
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // Overwrites any earlier file with the update time in decimal milliseconds.
        File(context.filesDir, "profile_installed").writeText(info.lastUpdateTime.toString())
    }
}
