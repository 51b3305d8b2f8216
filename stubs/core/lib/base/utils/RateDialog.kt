// Stand-in for the maker's core library (not served by any registry): asks the user to rate the app; the
// "Rate" button opens the app's store page.
package core.lib.base.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import lib.core.app.utils.AppUtils

object RateDialog {
    @JvmStatic
    fun show(activity: Activity, packageName: String): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle("Rate this app")
            .setMessage("Enjoying the app? Please rate it in the store.")
            .setPositiveButton("Rate") { _, _ -> AppUtils.openStorePage(activity, packageName) }
            .setNegativeButton("Cancel", null)
            .show()
}
