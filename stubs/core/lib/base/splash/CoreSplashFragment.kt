// Stand-in for the maker's core library (not served by any registry): the splash fragment's base; runs the
// no-argument onAttach() hook once the fragment is attached to its activity.
package core.lib.base.splash

import android.content.Context
import androidx.fragment.app.Fragment

abstract class CoreSplashFragment : Fragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onAttach()
    }

    /** Hook for subclasses, run when the fragment attaches; nothing to do here. */
    open fun onAttach() {
    }
}
