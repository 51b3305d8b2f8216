/*
 * Abstracts building an AdRequest; AdManager implements it, adding non-personalized extras when
 * its flag is set.
 */
package pl.weldevo.gms.ads

import com.google.android.gms.ads.AdRequest

interface AdRequestProvider {
    fun buildAdRequest(): AdRequest
}
