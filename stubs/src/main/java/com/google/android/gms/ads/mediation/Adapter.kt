/*
 * Stand-in for the Google Mobile Ads mediation API (com.google.android.gms.ads.mediation), which no
 * registry serves: what the Google Mobile Ads SDK hands an adapter, and what it gets back.
 */
package com.google.android.gms.ads.mediation

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.rewarded.RewardItem

/**
 * Unlike Google's Adapter, whose load methods have default bodies that answer the callback with a
 * failure, this stub makes them abstract.
 */
abstract class Adapter {
    abstract fun initialize(context: Context, callback: InitializationCompleteCallback, configurations: List<MediationConfiguration>)
    abstract fun getVersionInfo(): VersionInfo
    abstract fun getSDKVersionInfo(): VersionInfo
    abstract fun loadBannerAd(configuration: MediationBannerAdConfiguration, callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>)
    abstract fun loadInterstitialAd(configuration: MediationInterstitialAdConfiguration, callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>)
    abstract fun loadRewardedAd(configuration: MediationRewardedAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>)
}

interface InitializationCompleteCallback {
    fun onInitializationSucceeded()
    fun onInitializationFailed(error: String)
}

class MediationConfiguration

open class MediationAdConfiguration(val context: Context, val serverParameters: Bundle)

class MediationBannerAdConfiguration(context: Context, serverParameters: Bundle, val adSize: AdSize) :
    MediationAdConfiguration(context, serverParameters)

class MediationInterstitialAdConfiguration(context: Context, serverParameters: Bundle) :
    MediationAdConfiguration(context, serverParameters)

class MediationRewardedAdConfiguration(context: Context, serverParameters: Bundle) :
    MediationAdConfiguration(context, serverParameters)

interface MediationAdLoadCallback<A, C> {
    fun onSuccess(ad: A): C
    fun onFailure(error: AdError)
}

interface MediationBannerAd {
    fun getView(): View
}

interface MediationInterstitialAd {
    fun showAd(context: Context)
}

interface MediationRewardedAd {
    fun showAd(context: Context)
}

/**
 * Unlike Google's banner callback, which also has onAdOpened, this stub offers only these three.
 */
interface MediationBannerAdCallback {
    fun reportAdImpression()
    fun reportAdClicked()
    fun onAdClosed()
}

interface MediationInterstitialAdCallback {
    fun reportAdImpression()
    fun onAdOpened()
    fun reportAdClicked()
    fun onAdClosed()
    fun onAdFailedToShow(error: AdError)
}

interface MediationRewardedAdCallback : MediationInterstitialAdCallback {
    fun onUserEarnedReward(reward: RewardItem)
}
