/* Stand-in for the Solrivia ad SDK, which no registry serves: the sources an event is logged under. */
package com.solrivia.mobile.logger

enum class LogSource { KOTLIN, ADMOB_ADAPTER, GAM_ADAPTER, APPLOVIN_ADAPTER }
