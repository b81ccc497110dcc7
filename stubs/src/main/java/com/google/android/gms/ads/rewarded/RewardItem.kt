/* Stand-in for the Google Mobile Ads API, which no registry serves: the reward a rewarded ad grants. */
package com.google.android.gms.ads.rewarded

interface RewardItem {
    val type: String
    val amount: Int
}
