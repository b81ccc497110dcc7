/* Stand-in for the CAS mediation SDK, which no registry serves: the app's targeting options (age 0 = unset). */
package com.cleversolutions.ads.android

object CAS {
    @JvmField
    val targetingOptions = TargetingOptions()
}

class TargetingOptions {
    var age = 0
}
