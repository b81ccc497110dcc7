/*
 * Passes SdkPlugin.ADMOB to the constructor of the shared Google mediation adapter it extends, and
 * adds no other behavior.
 */
package com.solrivia.ads.adapter.admob;

import com.solrivia.ads.adapter.googleads.SolriviaGoogleAdsMediationAdapter;
import com.solrivia.mobile.SdkPlugin;

public class SolriviaMediationAdapter extends SolriviaGoogleAdsMediationAdapter {

    public SolriviaMediationAdapter() {
        super(SdkPlugin.ADMOB);
    }

}
