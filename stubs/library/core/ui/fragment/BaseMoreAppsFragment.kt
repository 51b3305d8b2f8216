// Stand-in for the maker's core library (not served by any registry): the "more apps" screen's base; each
// indicator view opens the store page of the app whose package its tag names.
package library.core.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import lib.core.app.utils.AppUtils

abstract class BaseMoreAppsFragment : Fragment() {

    abstract fun getIndicatorViews(): Array<ImageView?>

    abstract fun getTitle(): String

    abstract fun getLayoutId(): Int

    /**
     * Binds the indicator views found so far and returns the fragment's view, inflating the layout only
     * when there is none yet.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = view ?: inflater.inflate(getLayoutId(), container, false)
        for (icon in getIndicatorViews().filterNotNull()) {
            val packageName = icon.tag?.toString() ?: continue
            icon.setOnClickListener { AppUtils.openStorePage(requireContext(), packageName) }
        }
        return root
    }
}
