/*
 * Menu fragment that shows a buy-no-ads button only while the hosting TunerActivity reports ads as
 * visible; tapping it starts the no-ads purchase.
 */
package pl.weldevo.simpleguitartuner

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import pl.weldevo.simpleukuleletuner.R

class MenuFragment : Fragment(R.layout.fragment_menu) {

    private fun updateBuyNoAdsButton() {
        // Checked once when the view is created, so the button does not change if ads are removed
        // while this menu is open.
        if ((requireActivity() as TunerActivity).adsVisible) {
            requireView().findViewById<TextView>(R.id.buyNoAdsVersion).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.buyNoAdsVersion).setOnClickListener {
                // activity?.let skips the purchase if the fragment is already detached when
                // tapped.
                activity?.let { (it as TunerActivity).purchaseNoAds() }
            }
        } else {
            requireView().findViewById<TextView>(R.id.buyNoAdsVersion).visibility = View.INVISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateBuyNoAdsButton()
    }
}
