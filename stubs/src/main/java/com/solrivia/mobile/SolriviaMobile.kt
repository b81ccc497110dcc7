/*
 * Stand-in for the Solrivia ad SDK (com.solrivia.mobile), which no registry serves. It keeps the
 * members that the adapters call and answers each call from its input: no ad server is reached.
 */
package com.solrivia.mobile

import android.app.Activity
import android.content.Context
import android.util.Log
import com.solrivia.mobile.logger.LogSource
import java.lang.ref.WeakReference
import java.util.UUID

object SolriviaMobile {
    private var initialized = false
    var initParams: InitParams? = null
        private set
    var plugin: SdkPlugin? = null
        private set
    var privacy: PrivacyParams? = null
        private set

    /** Remote flag values; only a test or the example fills them. An unset flag answers null. */
    val flags = mutableMapOf<String, String>()

    /** Every event sent, in order: name, params and log source. */
    val events = mutableListOf<Triple<String, Map<String, Any?>, LogSource>>()

    @JvmStatic
    fun getVERSION(): String = "2.2.5"

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun setSdkPlugin(plugin: SdkPlugin) {
        this.plugin = plugin
    }

    /** Fails for a blank key, else succeeds; answers on the calling thread. */
    @JvmStatic
    fun initialize(context: Context, params: InitParams, callback: (InitResult) -> Unit) {
        initParams = params
        initialized = params.key.isNotBlank()
        callback(if (initialized) InitSuccess else InitFailure("App key is blank"))
    }

    @JvmStatic
    fun getFlag(name: String, callback: (String?) -> Unit) = callback(flags[name])

    @JvmStatic
    fun sendEvent(name: String, params: Map<String, Any?>, source: LogSource) {
        events += Triple(name, params, source)
        Log.i("SolriviaMobile", "[$source] $name $params")
    }

    @JvmStatic
    fun setPrivacyParams(params: PrivacyParams) {
        privacy = params
    }

    /** Forgets all state, as a new process would; for the host's runs. */
    @JvmStatic
    fun reset() {
        initialized = false
        initParams = null
        plugin = null
        privacy = null
        flags.clear()
        events.clear()
    }

    /** The bid every format's load makes: no fill without SDK init or a slot id. */
    internal fun bid(params: LoadParams): Result<ResponseData> = when {
        !initialized -> Result.failure(IllegalStateException("SolriviaMobile is not initialized"))
        params.slotId.isNullOrBlank() -> Result.failure(IllegalStateException("204 No fill for slot '${params.slotId}'"))
        else -> Result.success(ResponseData(UUID.randomUUID().toString(), UUID.randomUUID().toString(), params.slotFloor))
    }
}

class InitParams(val key: String, val privacyParams: PrivacyParams? = null, val customProps: Map<String, String>? = null)

sealed class InitResult

object InitSuccess : InitResult()

class InitFailure(val error: String?) : InitResult()

enum class SdkPlugin(val pluginName: String) { ADMOB("admob"), GAM("gam"), APPLOVIN("applovin") }

class ResponseData(val requestId: String, val bidId: String, val price: Double?)

class LoadParams(
    val slotFloor: Double? = null,
    val slotId: String? = null,
    val debug: Boolean? = null,
    val keywords: String? = null,
    val extras: Map<String, String>? = null,
    val age: Int? = null,
    val gender: String? = null,
)

data class PrivacyParams(
    val coppa: Boolean = false,
    val gdprApplies: Boolean? = null,
    val subjectToCoppa: Boolean? = null,
    val ccpaString: String? = null,
    val gppString: String? = null,
    val gppSid: String? = null,
    val tcString: String? = null,
    val additionalConsent: String? = null,
) {
    /** The values that [other] sets (coppa: true) replace these; a null [other] changes nothing. */
    fun withOverlay(other: PrivacyParams?): PrivacyParams = if (other == null) this else PrivacyParams(
        coppa || other.coppa,
        other.gdprApplies ?: gdprApplies,
        other.subjectToCoppa ?: subjectToCoppa,
        other.ccpaString ?: ccpaString,
        other.gppString ?: gppString,
        other.gppSid ?: gppSid,
        other.tcString ?: tcString,
        other.additionalConsent ?: additionalConsent,
    )
}

object UserData {
    @JvmStatic
    var age: Int? = null

    @JvmStatic
    var gender: String? = null
}

/** Knows the activity in the foreground, from which full-screen ads are started. */
object ForegroundActivityTracker {
    private var resumed: WeakReference<Activity>? = null

    val activity: Activity?
        get() = resumed?.get()

    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }
}
