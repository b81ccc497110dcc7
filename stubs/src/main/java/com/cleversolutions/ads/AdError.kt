/* Stand-in for the CAS mediation SDK, which no registry serves: the error an ad request is answered with. */
package com.cleversolutions.ads

class AdError(val code: Int, val message: String?) {
    constructor(message: String?) : this(INTERNAL_ERROR, message)

    override fun toString() = "AdError($code, $message)"

    companion object {
        const val INTERNAL_ERROR = 0

        @JvmField
        val NOT_READY = AdError(1, "Ad not ready")

        @JvmField
        val NO_FILL = AdError(3, "No fill")
    }
}
