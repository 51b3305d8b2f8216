/*
 * Splash fragment that inflates splash_fragment. When attached it logs the package name and hands
 * itself to TunerActivity.replaceFragment.
 */
package pl.weldevo.simpleguitartuner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import core.lib.base.splash.CoreSplashFragment
import logging.util.Logger
import pl.weldevo.simpleukuleletuner.R

class SplashFragment : CoreSplashFragment() {

    override fun onAttach() {
        super.onAttach()
        Logger.log(requireActivity().packageName)
        requireActivity().application as TunerApplication
        attachToActivity()
    }

    private fun attachToActivity() {
        Logger.log("()")
        (requireActivity() as TunerActivity).replaceFragment(this)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.splash_fragment, container, false)
    }
}
