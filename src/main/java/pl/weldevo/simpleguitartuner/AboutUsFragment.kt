/*
 * Fragment for the about screen. It builds an app line and a feedback line from string resources
 * and puts them in two text views, and makes the Facebook, Twitter and YouTube icons open their
 * page links. Both steps run in onViewCreated because they look views up through requireView,
 * which throws before a view exists.
 */
package pl.weldevo.simpleguitartuner

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import pl.weldevo.simpleukuleletuner.R

class AboutUsFragment : Fragment(R.layout.fragment_about_us) {

    private fun bindAboutText() {
        // The three resource strings are joined with single spaces.
        val appNameInfo = "${getString(R.string.app_name)} ${getString(R.string.about_us_middle_part)} ${getString(R.string.weldevo_kluzowicz)}"
        val email = "${getString(R.string.send_feedback_to)} ${getString(R.string.mobile_weldevo_email)}"


        requireView().findViewById<TextView>(R.id.aboutUsAppTV).text = appNameInfo
        requireView().findViewById<TextView>(R.id.aboutUsFeedbackTV).text = email
    }
    private fun launchUrl(url: String) {
        // Opens the link in whatever app handles ACTION_VIEW for it; with no such app,
        // startActivity throws ActivityNotFoundException.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
    private fun setupSocialLinks() {
        requireView().findViewById<ImageView>(R.id.aboutUsFacebookIV).setOnClickListener {
            launchUrl(getString(R.string.facebook_fun_page))
        }
        requireView().findViewById<ImageView>(R.id.aboutUsTwitterIV).setOnClickListener {
            launchUrl(getString(R.string.twitter_fun_page))
        }
        requireView().findViewById<ImageView>(R.id.aboutUsYoutubeIV).setOnClickListener {
            launchUrl(getString(R.string.youtube_fun_page))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupSocialLinks()
        bindAboutText()
    }
}
