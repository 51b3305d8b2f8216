// Stand-in for the maker's core library (not served by any registry): logs a message through Logcat.
package logging.util

import app.logging.Logcat

object Logger {
    @JvmStatic
    fun log(message: String) {
        Logcat.d(message)
    }
}
