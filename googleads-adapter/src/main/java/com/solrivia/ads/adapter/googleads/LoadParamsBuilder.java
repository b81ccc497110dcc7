package com.solrivia.ads.adapter.googleads;

import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.UserData;

/**
 * Builds the core {@link LoadParams} for a Google Mobile Ads (AdMob/GAM) ad request,
 * filling user age and gender from {@link UserData}.
 */
class LoadParamsBuilder {

    /**
     * The remaining fields are null; age and gender are read at build time, so changes to UserData
     * affect only later requests.
     */
    static LoadParams build(String placementId) {
        return new LoadParams(
                null,
                placementId,
                null,
                null,
                null,
                UserData.getAge(),
                UserData.getGender()
        );
    }
}
