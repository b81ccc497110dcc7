/* Stand-in for the CAS mediation SDK, which no registry serves: the host's listener for a shown ad's events. */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationAdBase

interface MediationAdListener {
    fun onAdImpression(ad: MediationAdBase)
    fun onAdClicked(ad: MediationAdBase)
    fun onAdDismissed(ad: MediationAdBase)
    fun onAdFailedToShow(ad: MediationAdBase, error: AdError)
    fun onUserEarnedReward(ad: MediationAdBase)
}
