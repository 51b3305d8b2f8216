/*
 * Supplies the layout and the app-icon image views that the base more-apps screen uses. Each icon
 * is found through an id extension that searches the fragment's root view and keeps the result in
 * a map. The map is emptied when the view is destroyed, so later lookups search the new view.
 */
package pl.weldevo.simpleguitartuner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import library.core.ui.fragment.BaseMoreAppsFragment
import pl.weldevo.simpleukuleletuner.R

class MoreAppsFragment : BaseMoreAppsFragment() {

    /**
     * Built on each call; an entry is null when no view exists yet or the layout lacks that id.
     */
    override fun getIndicatorViews(): Array<ImageView?> = arrayOf(
        R.id.appIcon1.findCachedView() as ImageView?,
        R.id.appIcon2.findCachedView() as ImageView?,
        R.id.appIcon3.findCachedView() as ImageView?,
        R.id.appIcon4.findCachedView() as ImageView?,
        R.id.appIcon5.findCachedView() as ImageView?,
        R.id.appIcon6.findCachedView() as ImageView?,
        R.id.appIcon7.findCachedView() as ImageView?,
        R.id.appIcon8.findCachedView() as ImageView?,
        R.id.appIcon8.findCachedView() as ImageView?)


    override fun getTitle(): String =
        ""

    override fun getLayoutId(): Int =
        R.layout.more_apps_fragment

    /**
     * Not attached to the container here; the host adds the returned view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.onCreateView(layoutInflater, null, null)
    }

    // Views looked up by id, kept until the fragment's view is destroyed
    private val viewCache = HashMap<Int, View?>()
    fun clearViewCache() {
        viewCache.clear()
    }
    fun Int.findCachedView(): View? {
        // A stored null counts as a miss, so ids not found are searched again on the next call.
        var cachedView = viewCache[this]
        if (cachedView == null) {
            // Before the view exists, returns null and caches nothing.
            val root = view ?: return null
            cachedView = root.findViewById<View>(this)
            viewCache[this] = cachedView
        }
        return cachedView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, lookups would keep returning views from the destroyed hierarchy.
        clearViewCache()
    }

}
