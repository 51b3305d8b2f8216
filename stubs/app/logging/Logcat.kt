// Stand-in for the maker's core library (not served by any registry): writes debug messages to logcat.
package app.logging

import android.util.Log

object Logcat {
    private const val TAG = "Logcat"

    @JvmStatic
    fun d(message: String) {
        Log.d(TAG, message)
    }
}
