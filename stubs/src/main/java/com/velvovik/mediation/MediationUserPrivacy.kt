/* Stand-in for the CAS mediation SDK, which no registry serves: the user's privacy as the app set it. */
package com.velvovik.mediation

class MediationUserPrivacy(
    val isAppliesCOPPA: Boolean? = null,
    val isAppliesGDPR: Boolean? = null,
    val uSPrivacyString: String? = null,
    val consentString: String? = null,
)
