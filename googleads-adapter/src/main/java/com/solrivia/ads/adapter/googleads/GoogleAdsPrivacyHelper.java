/*
 * Turns the Google Mobile Ads request configuration into Solrivia privacy params: the
 * child-directed tag gives a three-state COPPA value, and an explicit under-age-of-consent tag
 * marks GDPR as applying. The no-argument method reads the global configuration, while the other
 * accepts any configuration passed in.
 */
package com.solrivia.ads.adapter.googleads;

import com.solrivia.mobile.PrivacyParams;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

class GoogleAdsPrivacyHelper {

    /**
     * Builds Solrivia privacy params from the GMA SDK RequestConfiguration (source of truth).
     */
    static PrivacyParams buildPrivacyParamsFromGoogleAds() {
        RequestConfiguration config = MobileAds.getRequestConfiguration();
        return buildPrivacyParams(config);
    }

    static PrivacyParams buildPrivacyParams(RequestConfiguration config) {

        // Stays null when the child-directed tag is unspecified, so COPPA is reported as unknown
        // rather than false.
        Boolean subjectToCoppa = null;
        if (config.getTagForChildDirectedTreatment() == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE) {
            subjectToCoppa = true;
        } else if (config.getTagForChildDirectedTreatment() == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE) {
            subjectToCoppa = false;
        }

        // An unspecified consent tag leaves this null; it is never set to false.
        Boolean subjectToGdpr = null;
        if (config.getTagForUnderAgeOfConsent() == RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE ||
                config.getTagForUnderAgeOfConsent() == RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE) {
            subjectToGdpr = true; // Both 0 and 1 mean GDPR applies.
        }

        // False both when COPPA is explicitly false and when it is unknown.
        boolean coppaEnabled = Boolean.TRUE.equals(subjectToCoppa);

        return new PrivacyParams(
                coppaEnabled,
                subjectToGdpr,
                subjectToCoppa,
                null,
                null,
                null,
                null,
                null
        );
    }
}
